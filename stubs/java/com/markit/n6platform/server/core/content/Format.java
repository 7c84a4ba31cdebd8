// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

public enum Format {
    DEFAULT_FORMAT, JSON_FRAGMENT, STRUCTURED_INFO, STACK_TRACE
}
