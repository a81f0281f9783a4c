/*
 * POSTs a new position to carts/{cartId}/positions. getBody builds the body again on each call
 * from the article id, quantity and memo, and Gson writes them under art_id, cart_count and
 * cart_memo.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.CartEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class PostCartEntryRequest extends RemoteDataLoader.Request {

  private static class JsonBody {
    @SerializedName("art_id") final String artId;
    @SerializedName("cart_count") final String cartCount;
    @SerializedName("cart_memo") final String cartMemo;

    JsonBody(String artId, String cartCount, String cartMemo) {
      this.artId = artId;
      // A decimal comma becomes a point, so "1,5" is sent as "1.5". A null quantity stays null.
      this.cartCount = cartCount == null ? null : cartCount.replace(',', '.');
      this.cartMemo = cartMemo;
      }

    @Override
    public String toString() {
      return DataLoader.GSON.toJson(this);
      }
    }

  final String mArticleId;
  final String mQuantity;
  final String mMemo;

  public PostCartEntryRequest(String cartId, CartEntry cartEntry) {
    // The quantity is cartCount turned into a string and the memo is left null; cartEntry must be
    // non-null.
    this(cartId, cartEntry.artId, String.valueOf(cartEntry.cartCount), null);
    }

  @Override
  public String getMethod() {
    return "POST";
    }

  public PostCartEntryRequest(String cartId, String artId, String quantity, String memo) {
    super("carts/" + Uri.encode(cartId) + "/positions");
    mArticleId = artId;
    mQuantity = quantity;
    mMemo = memo;

    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  @Override
  public String getBody() {
    return new JsonBody(mArticleId, mQuantity, mMemo).toString();
    }

  }
