// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content.log;

import com.google.inject.Singleton;
import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.ContentMetaDataOverride;

/**
 * Creates content logs; the override's content type, when given, names the log.
 */
@Singleton
public class ContentLogFactory {

    public <T> ContentLog<T> create(Class<T> contentClass, ContentMetaDataOverride override, boolean active) {
        String contentType = override != null && override.contentType() != null
                ? override.contentType()
                : contentClass.getAnnotation(Content.class).contentType();
        return new ContentLog<>(contentClass, contentType, active);
    }
}
