/*
 * Supplies login-log rows both as snapshots and by id lookup, and registers itself with the
 * registry when injected. Each snapshot is a new one-element list. contentForId ignores its
 * argument and returns a fresh row, since every LoginContent instance is identical.
 */
package com.lanlafen.mi.n6platform.excel.common.content;

import com.google.inject.Inject;
import com.markit.n6platform.server.core.content.ContentForIdProvider;
import com.markit.n6platform.server.core.content.ContentRegistry;
import com.markit.n6platform.server.core.content.SnapshotContentGenerator;
import com.markit.n6platform.util.basic.Guards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginContentGenerator implements SnapshotContentGenerator<LoginContent, String>,
        ContentForIdProvider<LoginContent, String> {

    @Inject
    public LoginContentGenerator(ContentRegistry contentRegistry) {
        contentRegistry.register(this);
    }

    @Override
    public Class<LoginContent> getContentClass() {
        return LoginContent.class;
    }

    @Override
    public Collection<LoginContent> nextSnapshot() {
        return Guards.unchecked(() -> {
            List<LoginContent> snapShot = new ArrayList<>();
            snapShot.add(new LoginContent());
            return snapShot;
        });
    }

    @Override
    public LoginContent contentForId(String contentId) {

        // Any id, whether null or unknown, yields the same row.
        return new LoginContent();
    }
}
