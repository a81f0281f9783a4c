/*
 * Exception that wraps an error reported by the server and exposes its id, message and custom
 * data, then formats the id and message into getMessage.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

import java.util.HashMap;

public class ServerErrorResponse extends ErrorResponse {

  /**
   * Known values returned by getErrorCode.
   */
  public interface Errors {
    int BOOKMARK_NOT_EXIST = 2;
    int CART_NOT_EXIST = 3;
    int TYPE_ERROR = 4;
    int NO_BOOKMARKS = 5;
    }

  private static final long serialVersionUID = 1513872521237341321L;

  private final Response.ServerError mError;

  public ServerErrorResponse(Response.ServerError error) {
    // Must be non-null, because every getter dereferences it.
    mError = error;
    }

  public Response.ServerError getError() {
    return mError;
    }

  public int getErrorCode() {
    return mError.id;
    }

  public String getErrorMessage() {
    if(mError.message != null) {
      return mError.message;
      }
    return null;
    }

  public HashMap getCustomData() {
    return mError.customData;
    }

  @Override
  public String getMessage() {
    // A missing message prints as the text null; for example, id 3 with no message gives "Error
    // Code: 3 - null".
    return "Error Code: " + getErrorCode() + " - " + getErrorMessage();
    }
  }
