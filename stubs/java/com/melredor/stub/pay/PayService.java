package com.melredor.stub.pay;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the channel's payment service (its cashier and billing server), which cannot be
 * had here. It keeps every order handed to it and answers each as unpaid; only a test's own call
 * to pay(orderId) marks an order paid, and the order's callback then hears it.
 */
public class PayService {
    private static PayService instance;
    private final List<Order> orders = new ArrayList<Order>();
    private int nextId = 1;

    public interface Callback {
        void onPayState(Order order);
    }

    public static class Order {
        private final String orderId;
        private final String productId;
        private final String productName;
        private final int amount;
        private final int buyNum;
        private final String roleId;
        private final String serverId;
        private final String extension;
        private final Callback callback;
        private boolean paid = false;

        Order(String orderId, String productId, String productName, int amount, int buyNum,
              String roleId, String serverId, String extension, Callback callback) {
            this.orderId = orderId;
            this.productId = productId;
            this.productName = productName;
            this.amount = amount;
            this.buyNum = buyNum;
            this.roleId = roleId;
            this.serverId = serverId;
            this.extension = extension;
            this.callback = callback;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getProductId() {
            return productId;
        }

        /** In 分. */
        public int getAmount() {
            return amount;
        }

        public boolean isPaid() {
            return paid;
        }

        @Override
        public String toString() {
            return orderId + " " + productId + "(" + productName + ") x" + buyNum + " " + amount
                    + "分 role " + roleId + "@" + serverId + " ext " + extension + (paid ? " paid" : " unpaid");
        }
    }

    public static synchronized PayService getInstance() {
        if (instance == null) {
            instance = new PayService();
        }
        return instance;
    }

    /**
     * Takes an order; the callback hears its state at once (unpaid) and again when it is paid.
     */
    public synchronized Order submit(String productId, String productName, int amount, int buyNum,
                                     String roleId, String serverId, String extension, Callback callback) {
        Order order = new Order("ML" + System.currentTimeMillis() + "-" + (nextId++), productId, productName,
                amount, buyNum, roleId, serverId, extension, callback);
        orders.add(order);
        System.out.println("PayService order: " + order);
        callback.onPayState(order);
        return order;
    }

    /**
     * The buyer pays an order (a test's call only). False for an unknown or already paid order.
     */
    public boolean pay(String orderId) {
        Order found = null;
        synchronized (this) {
            for (Order order : orders) {
                if (order.orderId.equals(orderId) && !order.paid) {
                    order.paid = true;
                    found = order;
                }
            }
        }
        if (found == null) {
            return false;
        }
        System.out.println("PayService paid: " + found);
        found.callback.onPayState(found);
        return true;
    }

    public synchronized List<Order> getOrders() {
        return new ArrayList<Order>(orders);
    }
}
