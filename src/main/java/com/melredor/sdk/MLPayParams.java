/*
 * Mutable order bean the game fills through setters before MelreDorPay.pay. Getters exist only for
 * the fields that pay passes to PayService; productDesc, ratio, currency, coinNum, serverName,
 * roleName, roleLevel and vip have setters only and, being private, are read solely by toString.
 */
package com.melredor.sdk;

/**
 * An order the game asks to pay for; price is in 分.
 */
public class MLPayParams {
    private String productId;
    private String productName;
    private String productDesc;
    /**
     * An int in the smallest unit, so 600 stands for 6.00.
     */
    private int price;
    private int ratio;
    private String currency;
    /**
     * Quantity of the product, passed on to PayService with the price.
     */
    private int buyNum;
    private int coinNum;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private String vip;
    /**
     * Passed through to PayService unchanged.
     */
    private String extension;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getBuyNum() {
        return buyNum;
    }

    public void setBuyNum(int buyNum) {
        this.buyNum = buyNum;
    }

    public void setCoinNum(int coinNum) {
        this.coinNum = coinNum;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Lists every field, including the ones with no getter, which makes it the only way to see
     * those values.
     */
    @Override
    public String toString() {
        return "MLPayParams{productId=" + productId + ", productName=" + productName
                + ", productDesc=" + productDesc + ", price=" + price + ", ratio=" + ratio
                + ", currency=" + currency + ", buyNum=" + buyNum + ", coinNum=" + coinNum
                + ", serverId=" + serverId + ", serverName=" + serverName + ", roleId=" + roleId
                + ", roleName=" + roleName + ", roleLevel=" + roleLevel + ", vip=" + vip
                + ", extension=" + extension + "}";
    }
}
