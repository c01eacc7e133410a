/*
 * Serializable description of a purchasable package, with bean accessors for each field.
 * GoogleInAppTask picks purchase or subscribe as the Play product id. The payment tasks send id,
 * and depending on the gateway kind, price and currency, to the server.
 */
package com.lorvezo.vpn.entity;

import java.io.Serializable;

public class PackageItem implements Serializable {
    public String id;
    /**
     * Sent as is in the Paddle order request.
     */
    public byte kind;
    /**
     * Play product id used when GoogleInAppTask runs in purchase mode.
     */
    public String purchase;
    /**
     * Play product id used for subscriptions.
     */
    public String subscribe;
    public long quantity;
    public int units;
    public boolean hotFlag;
    public String name;
    public String desc;
    /**
     * Sent with currency to the server when a Google purchase is confirmed.
     */
    public double price;
    public byte validUnit;
    public long validValue;
    public String currency;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte getKind() {
        return kind;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public String getPurchase() {
        return purchase;
    }

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public boolean isHotFlag() {
        return hotFlag;
    }

    public void setHotFlag(boolean hotFlag) {
        this.hotFlag = hotFlag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public byte getValidUnit() {
        return validUnit;
    }

    public void setValidUnit(byte validUnit) {
        this.validUnit = validUnit;
    }

    public long getValidValue() {
        return validValue;
    }

    public void setValidValue(long validValue) {
        this.validValue = validValue;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
