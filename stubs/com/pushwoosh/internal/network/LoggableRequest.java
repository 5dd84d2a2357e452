// Stand-in for Pushwoosh's LoggableRequest: marks requests whose traffic may be logged.
package com.pushwoosh.internal.network;

public interface LoggableRequest {
}
