// Stand-in for the Facebook SDK 3.x (com.facebook, served only as an AAR): the HTTP methods of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
