/*
 * Updates one cart position with PUT to carts/{cartId}/positions/{posId}, with both ids encoded as
 * single path segments. Callers set the new memo and quantity through the setters before the
 * request is sent. getBody wraps whatever values are set at that moment into a JSON object with
 * cart_memo and cart_count, so an unset value reaches Gson as null.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class PutCartEntryRequest extends RemoteDataLoader.Request {

  //--------------------------------------------------------------------------------------------------------------------
  // jsonbody
  //--------------------------------------------------------------------------------------------------------------------
  private static class JsonBody {
    @SerializedName("cart_memo") final String cartMemo;
    @SerializedName("cart_count") final String cartCount;

    /**
     * As in the POST body, a decimal comma in the quantity becomes a point, so "2,25" is sent as
     * "2.25"; a null quantity stays null.
     */
    JsonBody(String cartMemo, String cartCount) {
      this.cartMemo = cartMemo;
      this.cartCount = cartCount == null ? null : cartCount.replace(',', '.');
      }

    @Override
    public String toString() {
      return DataLoader.GSON.toJson(this);
      }
    }
  //--------------------------------------------------------------------------------------------------------------------
  // fields
  //--------------------------------------------------------------------------------------------------------------------
  private String mNewMemo;
  /**
   * Stays null until setQuantity is called, and a null value is passed to the body unchanged.
   */
  private String mNewQuantity;
  //--------------------------------------------------------------------------------------------------------------------
  // constructor
  //--------------------------------------------------------------------------------------------------------------------
  public PutCartEntryRequest(String cartId, String posId) {
    // The authentication is taken from LoginManager here, once, so a later change of login is not
    // reflected in this request.
    super("carts/" + Uri.encode(cartId) + "/positions/" + Uri.encode(posId));
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }
  //--------------------------------------------------------------------------------------------------------------------
  // public
  //--------------------------------------------------------------------------------------------------------------------
  public void setMemo(String memo) {
    // Stored as given; the memo is not altered before serialization.
    mNewMemo = memo;
    }
  //--------------------------------------------------------------------------------------------------------------------
  public void setQuantity(String quantity) {
    // The quantity is taken as text, so either decimal separator may be given; the comma is
    // converted to a point only when getBody builds the JSON.
    mNewQuantity = quantity;
    }
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  public String getMethod() {
    return "PUT";
    }
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  public String getBody() {
    // A new JsonBody is built on every call, so repeated calls reflect the latest values from the
    // setters.
    return new JsonBody(mNewMemo, mNewQuantity).toString();
    }
  //--------------------------------------------------------------------------------------------------------------------
  }
