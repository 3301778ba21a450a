// Stand-in for the Facebook SDK's GraphResponse: an answer of GraphRequest, always without error. Not the real SDK.
package com.facebook;

public final class GraphResponse {
    GraphResponse() {}
}
