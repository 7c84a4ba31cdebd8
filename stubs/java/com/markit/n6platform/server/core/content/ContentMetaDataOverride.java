// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

/**
 * Names a content log instance; null parts fall back to the content class's own.
 */
public record ContentMetaDataOverride(String name, String category, String contentType, String path) {

    public ContentMetaDataOverride(String name, String category, String contentType) {
        this(name, category, contentType, null);
    }
}
