// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

public interface ContentForIdProvider<T, I> {
    T contentForId(I contentId);
}
