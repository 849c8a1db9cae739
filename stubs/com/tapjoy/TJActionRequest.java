// Stand-in for the Tapjoy SDK's TJActionRequest: this stand-in never makes one.
package com.tapjoy;

public interface TJActionRequest {
}
