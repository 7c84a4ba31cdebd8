// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

public record HyperLink(String url, String image, String text, String tooltip, String contentId, boolean newWindow) {
}
