/*
 * Empty abstract base that the capture, query, token and MasterPass requests extend.
 */
package com.obsaria.sdk.request;

public abstract class Request {
}
