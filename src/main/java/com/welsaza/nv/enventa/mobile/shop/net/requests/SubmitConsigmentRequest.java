/*
 * Sends one consignment item to the storage consignment endpoint as a POST, authenticated with the
 * login manager's current credentials. setConsignment must be called before getBody, which turns
 * the item into JSON through the nested body type.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentItem;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class SubmitConsigmentRequest extends RemoteDataLoader.Request {

    public SubmitConsigmentRequest() {
        super("/storages/consignment_position");
        setAuthentication(LoginManager.getInstance().getAuthentication());
    }

    private ConsignmentItem mItem;

    public void setConsignment(ConsignmentItem item) {
        mItem = item;
    }


    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public String getBody() {
        // Requires a prior setConsignment call; the item's note is sent as the commission field.
        return new JsonBody(mItem.articleId, mItem.amount, mItem.note).toString();
    }

    /**
     * Gson writes the fields under their annotated names, e.g.
     * {"art_id":"A1","amount":2,"consignment_storage_id":5,"commission":"x"}.
     */
    private static class JsonBody {
        @SerializedName("art_id")
        final String artId;

        @SerializedName("amount")
        final int amount;

        @SerializedName("consignment_storage_id")
        final int consignmentStorageId;

        @SerializedName("commission")
        final String commission;

        JsonBody(String artId, int amount, String commission) {
            final LoginManager manager = LoginManager.getInstance();

            this.artId = artId;
            this.amount = amount;
            // The storage id is read from the login manager when the body is built, not when the
            // item is set.
            this.consignmentStorageId = manager.getConsignmentStorageId();
            this.commission = commission;
        }

        @Override
        public String toString() {
            return DataLoader.GSON.toJson(this);
        }
    }
}
