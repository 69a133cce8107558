// Stand-in for the Tapjoy SDK's TJActionRequest (a purchase/reward request from content); the app
// only passes it along.
package com.tapjoy;

/**
 * Empty here; the SDK's interface lets the app complete or cancel the request.
 */
public interface TJActionRequest {
}
