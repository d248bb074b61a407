/*
 * Keeps app state on the device as key-value preferences through the Prefs helper, mostly as pairs
 * of static setters and getters. Most setters write only when given a non-null context, while
 * getters pass the context straight to Prefs together with a fixed default: empty string, 0,
 * false, or a coordinate pair. Object values such as the customer profile, addresses, coupons,
 * deal vendors, notifications and chat channels are saved as Gson JSON and read back with parse
 * errors caught, so a corrupt or absent entry reads as null. The session token, session-valid and
 * real-user writes share a fair lock with setChatUser, which caches a chat user in memory only
 * while those stored values still match. getSession wraps the activity in a Session object only
 * when a non-empty session token is stored.
 */
package za.co.garnero.onecart.helper;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.google.gson.Gson;

import io.getstream.chat.android.client.models.Channel;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import za.co.garnero.onecart.model.responseModels.Coupon;
import za.co.garnero.onecart.model.responseModels.CustomerAddresses;
import za.co.garnero.onecart.model.responseModels.StoreServerless;
import za.co.garnero.onecart.model.responseModels.UserResponse;
import za.co.garnero.onecart.model.responseModels.deals.DealVendor;
import za.co.garnero.onecart.model.responseModels.notifications.DisplayableNotification;
import za.co.garnero.onecart.ui.BaseActivity;
import za.co.alletro.dash.model.responseModels.chat.ChatUser;
import za.co.alletro.dash.model.responseModels.notifications.OrdersNotification;

public class PrefUtils {

    /**
     * Preference key names. The string value, not the field name, is what is written to storage,
     * so changing a value leaves data saved under the old key unreachable.
     */
    private static String CHAT_FCM_TOKEN = "CHAT_FCM_TOKEN";
    private static String COMPLETE_ORDERID = "COMPLETE_ORDERID";
    private static String CURRENT_ORDER_STATUS = "CURRENT_ORDER_STATUS";
    private static String STORE_DISTANCE = "STORE_DISTANCE";
    private static String STORE_DURATION = "STORE_DURATION";
    private static String FCM_TOKEN = "addressTypeID";
    private static String CART_ITEM = "cart_item";
    private static String SUBSTITUTE_ID = "substitute_id";
    private static String CARTID = "cartid";
    private static String ADDRESS = "address";
    private static String SESSION = "session";
    private static String SESSION_VALID = "session_valid";
    private static String SESSION_EXPIRY = "session_expiry";
    private static String REAL_USER= "real_user";
    private static String LATLONG = "lat_long";
    private static String MALL_ID = "mall_id";
    private static String COUPON = "coupon";
    private static String CUSTOMER_PROFILE = "customer_profile_serverless";
    private static String DEFAULT_ADDRESS = "default_address";
    private static String PREF_REFER_SHARE="PREF_REFER_SHARE";
    private static String PREF_REFER_SHARE_URL="PREF_REFER_SHARE_URL";
    private static String DEALS_ON_BOARDING = "DEALS_ON_BOARDING";
    private static String DEEP_LINK_DEAL_VENDOR = "deep_linked_deal_vendor";
    private static String DEEP_LINK_STORE_PAGE = "deep_linked_store_page";
    private static String SEARCHED_TEXT = "searched_text";
    private static String DEEP_LINK_WALLET = "wallet_deep_link";
    private static String DID_VIEW_DEALS_PAGE = "DID_VIEW_DEALS_PAGE";
    private static String REFERRAL_CODE = "REFERRAL_CODE";
    private static String NOTIFICATION_DATA = "NOTIFICATION_DATA";
    private static String REFRESH_ORDERS_VIEW = "REFRESH_ORDERS_VIEW";
    private static String CURRENT_MALL_ID="currently_selected_mall_id";
    private static String CURRENT_MALL_ID_OF_STORE="current_mall_id_of_store";
    private static final String DISPLAYABLE_NOTIFICATION_DATA = "DISPLAYABLE_NOTIFICATION_DATA";
    private static String SELECTED_CHANNEL = "SELECTED_CHANNEL";
    private static String IS_HOME_LOAD_CALL_NEEDED = "is_home_load_call_needed";
    private static String MALL_ITEM_ID = "mall_item_id";
    private static String DISTRIBUTION_CENTER = "distribution_center";
    private static String NEAR_STORE = "near_store";
    private static String ADDRESS_STRING = "address_string";
    private static String ADD_TIME = "add_time";

    /**
     * Chat user cached only in memory, never written to preferences. It is cleared when the
     * session token is saved or when the valid or real-user flag is set false, and it is set only
     * through the checks in setChatUser.
     */
    private static ChatUser chatUser;
    /**
     * Fair lock, so waiting threads acquire it in arrival order. It serialises the session,
     * session-valid and real-user writes with setChatUser, so a chat user matched against an old
     * token cannot remain cached after a new token is saved.
     */
    private static ReentrantLock lockLoginAndChat = new ReentrantLock(true);


    public static void setCompleteOrderid(Context context, int complete_orderid) {
        if(context!=null){
            // A null context makes the call a silent no-op; most setters below use the same guard.
            Prefs.Companion.with(context).save(COMPLETE_ORDERID,complete_orderid);
        }
    }


    public static int getCompleteOrderid(Context context) {
        // Unlike the setter, there is no null check here; 0 is the default passed when nothing has
        // been saved.
        return Prefs.Companion.with(context).getInt(COMPLETE_ORDERID,0);
    }

    public static void setOrderInProgress(Context context,boolean current_order_status) {
        if(context!=null){
            Prefs.Companion.with(context).save(CURRENT_ORDER_STATUS,current_order_status);
        }
    }

    public static boolean isOrderInProgress(Context context) {
        return Prefs.Companion.with(context).getBoolean(CURRENT_ORDER_STATUS,false);
    }

    public static void setStoreDistance(Context context,String distance) {
        if(context!=null){
            Prefs.Companion.with(context).save(STORE_DISTANCE,distance);
        }
    }


    public static String getStoreDistance(Context context) {
        return Prefs.Companion.with(context).getString(STORE_DISTANCE,"");
    }

    public static void setStoreDuration(Context context,int storeDuration) {
        if(context!=null){
            Prefs.Companion.with(context).save(STORE_DURATION,storeDuration);
        }
    }


    public static int getStoreDuration(Context context) {
        return Prefs.Companion.with(context).getInt(STORE_DURATION,0);
    }

    public static void setFCMToken(Context context,String fcmToken) {
        if(context!=null){
            Prefs.Companion.with(context).save(FCM_TOKEN,fcmToken);
        }
    }

    public static String getFCMToken(Context context) {
        return Prefs.Companion.with(context).getString(FCM_TOKEN,"");
    }

    public static void setCartItem(Context context,int cart_item) {
        if(context!=null){
            Prefs.Companion.with(context).save(CART_ITEM,cart_item);
        }
    }

    public static int getCartItem(Context context) {
        return Prefs.Companion.with(context).getInt(CART_ITEM,0);
    }

    public static void setSubstituteId(Context context,int substituteId) {
        if(context!=null){
            Prefs.Companion.with(context).save(SUBSTITUTE_ID,substituteId);
        }
    }

    public static int getSubstituteId(Context context) {
        return Prefs.Companion.with(context).getInt(SUBSTITUTE_ID,0);
    }

    public static void setCARTID(Context context,String cartid) {
        if(context!=null){
            Prefs.Companion.with(context).save(CARTID,cartid);
        }
    }

    public static String getCARTID(Context context) {
        // Empty string is the default passed for an absent cart ID, while the item count getter
        // uses 0.
        return Prefs.Companion.with(context).getString(CARTID,"");
    }

    public static void setADDRESS(Context context,String cartid) {
        if(context!=null){
            // Despite the parameter name, the value is saved under the address key and read back
            // by getADDRESS.
            Prefs.Companion.with(context).save(ADDRESS,cartid);
        }
    }

    public static String getADDRESS(Context context) {
        return Prefs.Companion.with(context).getString(ADDRESS,"");
    }


    public static void setSESSION(Context context,String session) {
        if(context!=null){
            try{
                // Holding the lock makes the new token and the chat-user reset a single step
                // relative to setChatUser.
                lockLoginAndChat.lock();

                Prefs.Companion.with(context).save(SESSION,session);
                // Any cached chat user was matched against the previous token, so it is dropped
                // even when the same token is saved again.
                chatUser = null;
            }finally {
                lockLoginAndChat.unlock();
            }
        }
    }

    public static String getSESSION(Context context) {
        return Prefs.Companion.with(context).getString(SESSION,"");
    }

    public static void setSessionValid(BaseActivity context,boolean sessionValid) {
        if(context!=null){
            try{
                lockLoginAndChat.lock();
                Prefs.Companion.with(context).save(SESSION_VALID,sessionValid);
                // Only a change to false clears the cache. Setting true leaves it alone, and
                // setChatUser must still be called to cache a user.
                if(!sessionValid){chatUser = null;}
            }finally {
                lockLoginAndChat.unlock();
            }
        }
    }

    public static boolean isSessionValid(BaseActivity context) {
        return Prefs.Companion.with(context).getBoolean(SESSION_VALID,false);
    }


    public static void setRealUser(BaseActivity context,boolean realUser) {
        if(context!=null){
            try{
                lockLoginAndChat.lock();
                Prefs.Companion.with(context).save(REAL_USER,realUser);
                // Same rule as session validity: a user marked not real cannot keep a cached chat
                // user.
                if(!realUser){chatUser = null;}
            }finally {
                lockLoginAndChat.unlock();
            }
        }
    }

    public static boolean isRealUser(BaseActivity context) {
        return Prefs.Companion.with(context).getBoolean(REAL_USER,false);
    }


    public static void setSessionExpiry(BaseActivity context,long sessionExpiry) {
        if(context!=null){
            // isSessionNearExpiry compares this value with System.currentTimeMillis, so it must be
            // an epoch time in milliseconds.
            Prefs.Companion.with(context).save(SESSION_EXPIRY,sessionExpiry);
        }
    }


    public static boolean isSessionNearExpiry(BaseActivity context,Long minBeforeExpiry) {
        if(minBeforeExpiry==null){
            // A null argument selects the default window of seven days: 1000 * 60 * 60 * 24 * 7 =
            // 604,800,000 ms.
            minBeforeExpiry = 1000L * 60 * 60 * 24 * 7;
        }

        long currentTimeStamp = System.currentTimeMillis();

        // With no saved expiry, the default 0 makes the remaining time negative, so the method
        // reports near expiry.
        long sessionExpiry = Prefs.Companion.with(context).getLong(SESSION_EXPIRY,0L);

        long timeRemaining = sessionExpiry -  currentTimeStamp;

        // Example: an expiry three days ahead leaves 259,200,000 ms, which is at most 604,800,000,
        // so the result is true. An expiry already passed is also true.
        return timeRemaining <= minBeforeExpiry;
    }

    public static void setLatLong(BaseActivity context,String latlong) {
        if(context!=null){
            Prefs.Companion.with(context).save(LATLONG,latlong);
        }
    }

    public static String getLatLong(BaseActivity context) {
        // The default is the text 0.00,0.00, so callers get a comma-separated pair rather than an
        // empty string before any location is saved.
        return Prefs.Companion.with(context).getString(LATLONG,"0.00,0.00");
    }


    public static void setMallId(BaseActivity context,String mallId) {
        if(context!=null){
            // Reading first means an unchanged mall ID causes no write.
            String previousMallId = getMallId(context);
            if(!previousMallId.equals(mallId)){
                Prefs.Companion.with(context).save(MALL_ID,mallId);
            }
        }
    }

    public static String getMallId(BaseActivity context) {
        return Prefs.Companion.with(context).getString(MALL_ID,"");
    }

    public static int getCurrentMallID(BaseActivity activity){
        // This integer key is separate from the string MALL_ID, and nothing in this class keeps
        // the two in step.
        return Prefs.Companion.with(activity).getInt(CURRENT_MALL_ID,0);
    }

    public static void setCurrentMallID(BaseActivity activity,int mallId){
        if(activity!=null){
            Prefs.Companion.with(activity).save(CURRENT_MALL_ID,mallId);
        }
    }

    public static int getCurrentMallIDOfStore(BaseActivity activity){
        return Prefs.Companion.with(activity).getInt(CURRENT_MALL_ID_OF_STORE,0);
    }

    public static void setCurrentMallIDOfStore(BaseActivity activity,int mallId){
        if(activity!=null){
            Prefs.Companion.with(activity).save(CURRENT_MALL_ID_OF_STORE,mallId);
        }
    }

    public static void setCustomerData(BaseActivity context,UserResponse serverless) {
        Gson gson = new Gson();
        // Serialisation runs before the context check, so the JSON is built even when nothing is
        // saved.
        String json = gson.toJson(serverless);
        if(context!=null){
            Prefs.Companion.with(context).save(CUSTOMER_PROFILE,json);
        }
    }

    public static UserResponse getCustomerData(BaseActivity context) {
        Gson gson = new Gson();
        String json = Prefs.Companion.with(context).getString(CUSTOMER_PROFILE,"");
        UserResponse data = null;
        // Parse errors are caught, so corrupt JSON reads as null just like a missing entry. Gson
        // also returns null for the empty default string.
        try{
            data = gson.fromJson(json,UserResponse.class);
        }catch (Exception e){}
        return data;
    }


    public static void setDefaultAddress(BaseActivity context,CustomerAddresses address) {
        Gson gson = new Gson();
        String json = gson.toJson(address);
        if(context!=null){
            Prefs.Companion.with(context).save(DEFAULT_ADDRESS,json);
        }
    }

    public static CustomerAddresses getDefaultAddress(BaseActivity context) {
        Gson gson = new Gson();
        String json = Prefs.Companion.with(context).getString(DEFAULT_ADDRESS,"");
        CustomerAddresses data = null;
        // Same null-on-failure pattern as getCustomerData.
        try{
            data = gson.fromJson(json,CustomerAddresses.class);
        }catch (Exception e){}
        return data;
    }

    public static void setReferShareFriendmsg(BaseActivity context, String msg){
        if(context!=null){
            Prefs.Companion.with(context).save(PREF_REFER_SHARE,msg);
        }
    }

    public static String getReferShareFriendmsg(BaseActivity context){
        return Prefs.Companion.with(context).getString(PREF_REFER_SHARE,"");
    }

    public static void setReferFriendurl(BaseActivity context, String url){
        if(context!=null){
            Prefs.Companion.with(context).save(PREF_REFER_SHARE_URL,url);
        }
    }

    public static String getReferFriendurl(BaseActivity context){
        return Prefs.Companion.with(context).getString(PREF_REFER_SHARE_URL,"");
    }


    public static boolean shownDealsOnBoarding(BaseActivity context){

        // A null context answers true, so callers treat onboarding as already shown and do not
        // show it.
        if(context != null){
            return Prefs.Companion.with(context).getBoolean(DEALS_ON_BOARDING, false);
        }

        return true;
    }

    public static void setShownDealsOnBoarding(BaseActivity context){

        if(context != null){
            // The flag is only ever set to true; no method in this class resets it.
            Prefs.Companion.with(context).save(DEALS_ON_BOARDING,true);
        }
    }

    public static void setCouponData(BaseActivity context, Coupon couponData) {
        Gson gson = new Gson();
        String json = gson.toJson(couponData);
        if(context!=null){
            Prefs.Companion.with(context).save(COUPON,json);
        }
    }

    public static Coupon getCouponData(BaseActivity context) {
        Gson gson = new Gson();
        String json = Prefs.Companion.with(context).getString(COUPON,"");
        Coupon couponData = null;
        try{
            // Unlike the other object getters, a failure is logged before null is returned.
            couponData = gson.fromJson(json,Coupon.class);
        }catch (Exception ex){
            Log.e("",ex.getMessage());
        }
        return couponData;
    }

    public static void setDeepLinkedDealsVendor(BaseActivity context, DealVendor vendor){
        Gson gson = new Gson();
        String json = gson.toJson(vendor);
        if(context != null){
            Prefs.Companion.with(context).save(DEEP_LINK_DEAL_VENDOR,json);
        }
    }

    public static DealVendor getDeepLinkedDealsVendor(BaseActivity context){

        Gson gson = new Gson();
        String json = Prefs.Companion.with(context).getString(DEEP_LINK_DEAL_VENDOR,"");
        DealVendor data = null;
        // Exceptions are ignored, so absent and corrupt data both yield null.
        try{ data = gson.fromJson(json,DealVendor.class);}catch (Exception ignored){}
        return data;
    }

    public static void setHomeStore(BaseActivity context, StoreServerless storeServerless){
        Gson gson = new Gson();
        String json = gson.toJson(storeServerless);
        if(context != null){
            // The home store is saved under the deep-linked store page key, and getHomeStore reads
            // it back from that same entry.
            Prefs.Companion.with(context).save(DEEP_LINK_STORE_PAGE,json);
        }
    }

    public static StoreServerless getHomeStore(BaseActivity context){
        Gson gson = new Gson();
        String json = Prefs.Companion.with(context).getString(DEEP_LINK_STORE_PAGE,"");
        StoreServerless data = null;
        try{ data = gson.fromJson(json,StoreServerless.class);}catch (Exception ignored){}
        return data;
    }

    public static void setSearchText(BaseActivity context, String searchText){
        if(context != null){
            Prefs.Companion.with(context).save(SEARCHED_TEXT,searchText);
        }
    }

    public static String getSearchText(BaseActivity context){

        return Prefs.Companion.with(context).getString(SEARCHED_TEXT,"");
    }


    public static void setIsWalletDeepLink(BaseActivity context, boolean isDeepLink){
        if(context != null){
            Prefs.Companion.with(context).save(DEEP_LINK_WALLET,isDeepLink);
        }
    }

    public static boolean getIsWalletDeepLink(BaseActivity context){

        return Prefs.Companion.with(context).getBoolean(DEEP_LINK_WALLET, false);
    }

    public static boolean getDidViewDeals(BaseActivity context){

        // A null context returns true, matching shownDealsOnBoarding.
        if(context != null){
            return Prefs.Companion.with(context).getBoolean(DID_VIEW_DEALS_PAGE, false);
        }

        return true;
    }

    public static void setDidViewDeals(BaseActivity context){

        if(context != null){
            Prefs.Companion.with(context).save(DID_VIEW_DEALS_PAGE,true);
        }
    }

    public static void setRefreshOrdersView(BaseActivity context, boolean refresh){

        if(context != null){
            Prefs.Companion.with(context).save(REFRESH_ORDERS_VIEW,refresh);
        }
    }

    public static boolean getRefreshOrdersView(BaseActivity context){
        return Prefs.Companion.with(context).getBoolean(REFRESH_ORDERS_VIEW, false);
    }

    public static void setReferralCode(BaseActivity context, String code){

        if(context != null){
            Prefs.Companion.with(context).save(REFERRAL_CODE,code);
        }
    }

    public static String getReferralCode(BaseActivity context){
        return Prefs.Companion.with(context).getString(REFERRAL_CODE,"");
    }


    public static void setNotificationData(BaseActivity context, OrdersNotification notification){
        Gson gson = new Gson();
        String json = gson.toJson(notification);
        if(context!=null){
            Prefs.Companion.with(context).save(NOTIFICATION_DATA,json);
        }
    }

    public static OrdersNotification getNotificationData(BaseActivity context){
        Gson gson = new Gson();
        String json = Prefs.Companion.with(context).getString(NOTIFICATION_DATA,"");
        OrdersNotification notification= null;
        // A parse failure prints a stack trace and falls through to return null.
        try{ notification = gson.fromJson(json,OrdersNotification.class);}catch (Exception e){

            e.printStackTrace();

        }
        return notification;
    }

    public static void setDisplayableNotificationData(BaseActivity context, DisplayableNotification notification){
        Gson gson = new Gson();
        String json = gson.toJson(notification);
        if(context!=null){
            Prefs.Companion.with(context).save(DISPLAYABLE_NOTIFICATION_DATA,json);
        }
    }

    public static DisplayableNotification getDisplayableNotificationData(BaseActivity context){
        Gson gson = new Gson();
        String json = Prefs.Companion.with(context).getString(DISPLAYABLE_NOTIFICATION_DATA,"");
        DisplayableNotification notification= null;
        try{ notification = gson.fromJson(json,DisplayableNotification.class);}catch (Exception e){

            e.printStackTrace();

        }
        return notification;
    }

    /**
     * Caches chatUser only when sessionKey equals the stored token and the user is both real and
     * session-valid; otherwise the cache is left unchanged and nothing is reported. Unlike most
     * setters, the context is not null-checked.
     */
    public static void setChatUser(BaseActivity context, ChatUser chatUser, String sessionKey){

        try{
            lockLoginAndChat.lock();

            // The getters take no lock of their own. Reading all three values while holding the
            // lock means none of the locked setters can change them partway through the check.
            String prefSession =PrefUtils.getSESSION(context);
            boolean prefRealUser =  PrefUtils.isRealUser(context);
            boolean prefSessionValid = PrefUtils.isSessionValid(context);

            // Example: with stored token A and both flags true, sessionKey A caches the user.
            // sessionKey B, or either flag false, leaves the cache as it was.
            if(prefSession != null && prefSession.equals(sessionKey) && prefRealUser && prefSessionValid){

                PrefUtils.chatUser = chatUser;
            }

        }finally {
            lockLoginAndChat.unlock();
        }
    }

    public static ChatUser getChatUser(){
        // Returns the in-memory cache only. Because the field is static and never persisted, it is
        // null in a new process until setChatUser succeeds again.
        return PrefUtils.chatUser;
    }

    public static void setSelectedChannel(BaseActivity context, Channel selectedChannel){
        Gson gson = new Gson();
        // The chat library's Channel is stored as Gson JSON and rebuilt by getSelectedChannel, so
        // only what Gson can serialise survives the round trip.
        String json = gson.toJson(selectedChannel);
        if(context!=null){
            Prefs.Companion.with(context).save(SELECTED_CHANNEL,json);
        }
    }

    public static Channel getSelectedChannel(BaseActivity context){
        Gson gson = new Gson();
        String json = Prefs.Companion.with(context).getString(SELECTED_CHANNEL,"");
        Channel selectedChannel= null;
        try{ selectedChannel = gson.fromJson(json,Channel.class);}catch (Exception e){

            e.printStackTrace();

        }
        return selectedChannel;
    }

    public static void setChatFCMToken(Context context, String fcmToken) {
        if(context!=null){
            Prefs.Companion.with(context).save(CHAT_FCM_TOKEN,fcmToken);
        }
    }

    public static String getChatFCMToken(Context context) {
        return Prefs.Companion.with(context).getString(CHAT_FCM_TOKEN,"");
    }

    /**
     * Whether the home screen must load its data again, e.g. after the delivery address changed.
     */
    public static void setIsHomeLoadCallNeeded(Context context, boolean isHomeLoadCallNeeded) {
        if(context!=null){
            Prefs.Companion.with(context).save(IS_HOME_LOAD_CALL_NEEDED,isHomeLoadCallNeeded);
        }
    }

    /**
     * The stored session, or null when no session token is stored.
     */
    public static Session getSession(BaseActivity context) {
        // A null activity yields null rather than a Session wrapping null.
        if(context==null){
            return null;
        }
        String session = getSESSION(context);
        // Both null and empty tokens count as absent, so a non-null result means a non-empty token
        // was stored at the time of the call.
        if(session==null || session.isEmpty()){
            return null;
        }
        // The Session keeps the activity, not the token, so later calls act on whatever is stored
        // at that time.
        return new Session(context);
    }

    /**
     * The mall of the nearest store to the delivery address.
     */
    public static void setMallItemId(Context context, int mallItemId) {
        if(context!=null){
            Prefs.Companion.with(context).save(MALL_ITEM_ID,mallItemId);
        }
    }

    /**
     * The distribution centre code of the nearest store.
     */
    public static void setDistributionCenter(Context context, String distributionCenter) {
        if(context!=null){
            Prefs.Companion.with(context).save(DISTRIBUTION_CENTER,distributionCenter);
        }
    }

    /**
     * The store ID of the nearest store.
     */
    public static void setNearStore(Context context, int nearStore) {
        if(context!=null){
            Prefs.Companion.with(context).save(NEAR_STORE,nearStore);
        }
    }

    /**
     * Stores the first geocoded address as one line of text; an empty list stores nothing.
     */
    public static void setAddressString(Context context, List<Address> addresses) {
        // All four conditions must hold. Only the first address is used and later entries are
        // ignored.
        if(context!=null && addresses!=null && !addresses.isEmpty() && addresses.get(0)!=null){
            Address address = addresses.get(0);
            String addressString = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            Prefs.Companion.with(context).save(ADDRESS_STRING,addressString);
        }
    }

    /**
     * The created time of the nearest store's record.
     */
    public static void setAddTime(Context context, String addTime) {
        if(context!=null){
            // The text is saved exactly as supplied; no parsing or format check happens here.
            Prefs.Companion.with(context).save(ADD_TIME,addTime);
        }
    }

    /**
     * A signed-in or guest session and the data kept for it on this device.
     */
    public static class Session {
        /**
         * The activity passed to getSession, used as the context when cart data is deleted.
         */
        private final BaseActivity context;

        /**
         * Package-private constructor, so code outside this package obtains a Session only through
         * getSession, which checks the stored token first.
         */
        Session(BaseActivity context) {
            this.context = context;
        }

        /**
         * Forgets the cart kept on this device: its ID, item count and contents.
         */
        public void deleteAddedCartData() {
            // Delegates to SharedPrefManager, passing this session's activity as the context and
            // null as the cart data.
            SharedPrefManager.Companion.setCartData(context, null);
        }
    }
}
