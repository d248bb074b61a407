/*
 * Declares the Retrofit service interface through which the app reaches its back end. Each
 * annotated method becomes one HTTP request: the annotation gives the verb and relative path, the
 * @Body argument is serialised as the body, and the reply is parsed into the declared generic
 * type. Two families sit side by side. Action-named POST endpoints mostly authenticate with a
 * "session" header and wrap results in BaseResponse. Resource-style paths such as cart, orders and
 * customer mostly send an "Authorization" header and wrap results in BaseResponseServerless. The
 * interface keeps no state, so callers pass the token on each call; Call methods send nothing
 * until execute or enqueue, while Observable methods send on subscription.
 */
package za.co.garnero.onecart.model

import com.google.gson.JsonObject

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import za.co.garnero.onecart.model.reqPojo.AddAddressRequest
import za.co.garnero.onecart.model.reqPojo.AddRecipeToCartRequest
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.AddtoProductWishListRequest
import za.co.garnero.onecart.model.reqPojo.AddtoWishlistRequest
import za.co.garnero.onecart.model.reqPojo.CancelOrderReq
import za.co.garnero.onecart.model.reqPojo.ChangePasswordRequest
import za.co.garnero.onecart.model.reqPojo.CheckWishlistCatReq
import za.co.garnero.onecart.model.reqPojo.CouponReq
import za.co.garnero.onecart.model.reqPojo.CreateOrderRequestServerless
import za.co.garnero.onecart.model.reqPojo.CustomerReorderRequest
import za.co.garnero.onecart.model.reqPojo.EmptyBodyRequest
import za.co.garnero.onecart.model.reqPojo.ForgotPasswordRequest
import za.co.garnero.onecart.model.reqPojo.GetCategoryWIseProFRequest
import za.co.garnero.onecart.model.reqPojo.GetCustomerOrderDetailsReq
import za.co.garnero.onecart.model.reqPojo.GetRecipeRequest
import za.co.garnero.onecart.model.reqPojo.GetSearchAPI
import za.co.garnero.onecart.model.reqPojo.GuestRequest
import za.co.garnero.onecart.model.reqPojo.HomeApiReq
import za.co.garnero.onecart.model.reqPojo.LoginRequest
import za.co.garnero.onecart.model.reqPojo.MakedefaultcusAddRequest
import za.co.garnero.onecart.model.reqPojo.MyAccountApiReq
import za.co.garnero.onecart.model.reqPojo.NearestStoresReq
import za.co.garnero.onecart.model.reqPojo.NotifyReq
import za.co.garnero.onecart.model.reqPojo.OrderToWishlistReq
import za.co.garnero.onecart.model.reqPojo.PaymentReq
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.reqPojo.RemoveFromCartReqServerless
import za.co.garnero.onecart.model.reqPojo.RemovefromWishlistRequest
import za.co.garnero.onecart.model.reqPojo.ResetPasswordRequest
import za.co.garnero.onecart.model.reqPojo.ReviewRatingReq
import za.co.garnero.onecart.model.reqPojo.SeenReviewReq
import za.co.garnero.onecart.model.reqPojo.SignupRequest
import za.co.garnero.onecart.model.reqPojo.SimilarProductReq
import za.co.garnero.onecart.model.reqPojo.SocialLoginRequest
import za.co.garnero.onecart.model.reqPojo.StoreApiReq
import za.co.garnero.onecart.model.reqPojo.StoreDistanceReq
import za.co.garnero.onecart.model.reqPojo.UpdateProfileRequest
import za.co.garnero.onecart.model.reqPojo.UpdateSubstituteReq
import za.co.garnero.onecart.model.reqPojo.UploadFileReq
import za.co.garnero.onecart.model.reqPojo.VerifyEmailRequest
import za.co.garnero.onecart.model.reqPojo.WishlistOnlyProductIDReq
import za.co.garnero.onecart.model.reqPojo.WishlistToCartRequest
import za.co.garnero.onecart.model.reqPojo.deals.CategorisedDealsReq
import za.co.garnero.onecart.model.reqPojo.getReviewReq
import za.co.garnero.onecart.model.reqPojo.refundToBank.GetBankAccountReq
import za.co.garnero.onecart.model.reqPojo.refundToBank.PayOutCustomerRequest
import za.co.garnero.onecart.model.reqPojo.refundToBank.SaveBankDetailsReq
import za.co.garnero.onecart.model.responseModels.AddRecipeToCartResponse
import za.co.garnero.onecart.model.responseModels.Address
import za.co.garnero.onecart.model.responseModels.AddtoProductWishlistResponse
import za.co.garnero.onecart.model.responseModels.AddtoWishlistResponse
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.ChangePasswordResponse
import za.co.garnero.onecart.model.responseModels.CheckWishlistCatResp
import za.co.garnero.onecart.model.responseModels.CreateOrderResponse
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse
import za.co.garnero.onecart.model.responseModels.GetAddressMalls
import za.co.garnero.onecart.model.responseModels.GetAddressesTypeResponse
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetCustomerLastOrderIDResponse
import za.co.garnero.onecart.model.responseModels.GetCustomerOrderDetailsResponse
import za.co.garnero.onecart.model.responseModels.GetMallHome
import za.co.garnero.onecart.model.responseModels.GetMyAccount_APIResponse
import za.co.garnero.onecart.model.responseModels.GetRecipeResponse
import za.co.garnero.onecart.model.responseModels.GetRecipesResponse
import za.co.garnero.onecart.model.responseModels.GetRefDeepLInkResponse
import za.co.garnero.onecart.model.responseModels.GetWalletBalanceResponse
import za.co.garnero.onecart.model.responseModels.GetWishListCategoryResponse
import za.co.garnero.onecart.model.responseModels.GetmanageAddressesResponse
import za.co.garnero.onecart.model.responseModels.HomeApiResponse
import za.co.garnero.onecart.model.responseModels.InviteFriendResponse
import za.co.garnero.onecart.model.responseModels.LastOrderRatedResp
import za.co.garnero.onecart.model.responseModels.LoginResponse
import za.co.garnero.onecart.model.responseModels.LoyaltyCard
import za.co.garnero.onecart.model.responseModels.MessageStatusResponse
import za.co.garnero.onecart.model.responseModels.NearestStoresRes
import za.co.garnero.onecart.model.responseModels.OzowResponse
import za.co.garnero.onecart.model.responseModels.PeachBaseResponse
import za.co.garnero.onecart.model.responseModels.PeachResponse
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.ProductPromoted
import za.co.garnero.onecart.model.responseModels.RecursiveCategory
import za.co.garnero.onecart.model.responseModels.RemovefromWishlistResponse
import za.co.garnero.onecart.model.responseModels.ReviewRes
import za.co.garnero.onecart.model.responseModels.SearchApiResponse
import za.co.garnero.onecart.model.responseModels.StoreApiResponse
import za.co.garnero.onecart.model.responseModels.StoreCategoryWithProduct
import za.co.garnero.onecart.model.responseModels.TimeSlotResponse
import za.co.garnero.onecart.model.responseModels.UserEditResponse
import za.co.garnero.onecart.model.responseModels.UserResponse
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.responseModels.chat.ChatUserResponse
import za.co.garnero.onecart.model.responseModels.deals.DealVendor
import za.co.garnero.onecart.model.responseModels.orders.CancelReason
import za.co.garnero.onecart.model.responseModels.orders.CompletedOrder
import za.co.garnero.onecart.model.responseModels.orders.CompletedOrderDetailsResponse
import za.co.garnero.onecart.model.responseModels.orders.Order
import za.co.garnero.onecart.model.responseModels.refundToBank.BankAccountResponse
import za.co.garnero.onecart.model.responseModels.refundToBank.BanksResponse
import za.co.garnero.onecart.model.responseModels.refundToBank.PayOutCustomerResponse
import za.co.garnero.onecart.model.responseModels.refundToBank.TransactionsResponse
import za.co.garnero.onecart.model.responseModels.sanity.SanityCharityResponseModel
import za.co.alletro.dash.model.responseModels.chat.ImageResponse
import za.co.alletro.dash.model.responseModels.sanity.SanityResponse

/**
 * Implementations come from Retrofit.create, so every relative path below resolves against that
 * instance's base URL and every body and reply passes through its registered converter. The
 * Observable methods also need an RxJava call adapter registered on the same instance, or Retrofit
 * rejects them when they are first invoked.
 */
interface AppApi {
    /**
     * The token goes in a custom "session" header, not "Authorization", and the HomeApiResponse
     * payload sits inside the BaseResponse envelope, so callers unwrap it before reading it.
     */
    @POST("getHomeAPI")
    fun getHomeApi(@Header("session") session: String, @Body homeApiReq: HomeApiReq): Call<BaseResponse<HomeApiResponse>>

    /**
     * Follows the same session-header and BaseResponse pattern as the home call, with StoreApiReq
     * as the JSON body.
     */
    @POST("getStoreAPI")
    fun getStoreApi(
        @Header("session") session: String, @Body storeApiReq: StoreApiReq
    ): Call<BaseResponse<StoreApiResponse>>

    @POST("getMyAccount_API")
    fun getMyAccountAPI(@Header("session") session: String, @Body myAccountApiReq: MyAccountApiReq
                     ): Call<BaseResponse<GetMyAccount_APIResponse>>

    /**
     * A POST with neither body nor header, so no session is attached; the reply is
     * GetRecipesResponse directly, without the BaseResponse envelope.
     */
    @POST("getRecipes")
    fun getRecipes(): Call<GetRecipesResponse>

    /**
     * Typed as BaseResponse<Any>, so Gson leaves the payload as untyped maps, lists and
     * primitives, and any caller that reads it must cast.
     */
    @POST("OrderToWishlist_Front")
    fun getOrderToWishlistFront(
        @Header("session") session: String,
        @Body orderToWishlistReq: OrderToWishlistReq
    ): Call<BaseResponse<Any>>

    /**
     * Returns AddtoWishlistResponse without an envelope, unlike most session-header calls.
     */
    @POST("addtoWishlistCategory")
    fun addToWishlistCategory(@Header("session") session: String, @Body addToWishlistRequest: AddtoWishlistRequest): Call<AddtoWishlistResponse>

    /**
     * The token goes into "Authorization" exactly as given; nothing here adds a scheme prefix, so
     * the caller's string must already have the form the server expects.
     */
    @GET("customer/profile")
    fun getProfile(@Header("Authorization") session: String): Call<BaseResponseServerless<UserResponse>>

    @HTTP(hasBody = true,method = "DELETE",path = "cart/item/{productID}")
    fun removeFromCartServerless(@Header("Authorization") authorization: String, @Path("productID") productID: String,
                     @Body removeFromCartReq: RemoveFromCartReqServerless): Call<BaseResponseServerless<ModifyCartResponse>>

    /**
     * Takes no token, so it can run before any login, and returns the same LoginResponse envelope
     * as the credential, signup and social logins.
     */
    @POST("customer/guest")
    fun guestLogin( @Body guestRequest: GuestRequest): Call<BaseResponseServerless<LoginResponse>>

    @GET("customer/addresses")
    fun getAddresses(@Header("Authorization") session: String): Call<BaseResponseServerless<List<Address>>>

    @POST("customer/address")
    fun addAddress(@Header("Authorization") session: String, @Body addressRequest: AddAddressRequest): Call<BaseResponseServerless<Address>>

    @GET("cart")
    fun getCartServerless(@Header("Authorization") authorization: String): Call<BaseResponseServerless<GetCartApiResponse>>

    /**
     * A PUT whose body is serialised from an EmptyBodyRequest. The reply uses the same
     * ModifyCartResponse as item removal and coupon changes, so one handler can refresh the cart
     * after any of them.
     */
    @PUT("cart/clear")
    fun clearCartServerless(@Header("Authorization") authorization: String,
                           @Body emptyBody: EmptyBodyRequest): Call<BaseResponseServerless<ModifyCartResponse>>

    /**
     * Creates the order on the resource-style API and returns CreateOrderResponse, the same
     * payload type that makeWalletPayment yields inside BaseResponse.
     */
    @POST("orders/create")
    fun createOrderServerless(@Header("Authorization") authorization: String,
                 @Body createOrderRequestServerless: CreateOrderRequestServerless): Call<BaseResponseServerless<CreateOrderResponse>>

    /**
     * Session-header call whose payload stays untyped, like the other BaseResponse<Any> calls.
     */
    @POST("wishlistToCart")
    fun wishlistToCart(
        @Header("session") session: String,
        @Body wishlistToCartRequest: WishlistToCartRequest
    ): Call<BaseResponse<Any>>

    /**
     * The caller passes the full query text, which Retrofit URL-encodes into the "query"
     * parameter. getCharityDetails and getHomeSliderImages use the same "production" path, and
     * only the declared reply model differs among the three.
     */
    @GET("production")
    fun getClosedStoreMessage(@Query("query") queryString:String): Call<SanityResponse>

    @POST("addtoProductWishlist")
    fun addToProductWishlist(
        @Header("session") session: String, @Body addtoProductWishListRequest: AddtoProductWishListRequest
    ): Call<AddtoProductWishlistResponse>

    @POST("removefromWishlistCategorylist")
    fun removeFromWishlistCategoryList(
        @Header("session") session: String,
        @Body removeFromWishlistRequest: RemovefromWishlistRequest
    ): Call<RemovefromWishlistResponse>

    /**
     * Sends no session header; the reply is a list of Product inside BaseResponse.
     */
    @POST("getProductDetail")
    fun getProductDetail(@Body productDetailReq: ProductDetailReq): Call<BaseResponse<List<Product>>>

    /**
     * Returns an Observable, so each subscription sends a fresh search request and disposing
     * cancels the request in flight.
     */
    @POST("getsearchAPI")
    fun getSearchAPI(@Body getSearchAPI: GetSearchAPI): Observable<BaseResponse<SearchApiResponse>>

    /**
     * makePeachPayment, makeOzowPayment and makeWalletPayment all POST the same PaymentReq to
     * "pay" and differ only in the type Gson parses the reply into. The caller must pick the
     * method whose reply shape matches what the server returns; otherwise missing fields come back
     * null or mismatched types fail to parse.
     */
    @POST("pay")
    fun makePeachPayment(
        @Header("session") session: String,
        @Body paymentReq: PaymentReq
    ): Observable<PeachBaseResponse<PeachResponse>>

    /**
     * Parses the "pay" reply straight into OzowResponse, with no envelope.
     */
    @POST("pay")
    fun makeOzowPayment(
        @Header("session") session: String,
        @Body paymentReq: PaymentReq
    ): Observable<OzowResponse>

    /**
     * Parses the "pay" reply as a BaseResponse wrapping CreateOrderResponse.
     */
    @POST("pay")
    fun makeWalletPayment(
        @Header("session") session: String,
        @Body paymentReq: PaymentReq
    ): Observable<BaseResponse<CreateOrderResponse>>

    /**
     * Unlike the three "pay" calls, this one takes a NotifyReq and leaves the payload untyped.
     */
    @POST("notify")
    fun makePeachNotify(
        @Header("session") session: String,
        @Body notifyReq: NotifyReq
    ): Call<BaseResponse<Any>>

    /**
     * An Observable, like the search call, whose payload is a list of product-ID entries.
     */
    @POST("getWishlistOnlyProductID")
    fun getWishlistOnlyProductID(
        @Header("session") session: String,
        @Body wishlistOnlyProductIDReq: WishlistOnlyProductIDReq
    ): Observable<BaseResponse<List<WishlistOnlyProductIDResponse>>>

    /**
     * Signup, login and both social logins all return BaseResponseServerless<LoginResponse>, so
     * their replies can share one handler.
     */
    @POST("customer/signup")
    fun register(@Body signupRequest: SignupRequest
                  ): Call<BaseResponseServerless<LoginResponse>>

    /**
     * This call and facebookLogin send the same SocialLoginRequest and differ only in the last
     * path segment.
     */
    @POST("customer/login/google")
    fun googleLogin(@Body googleLoginReq: SocialLoginRequest
    ): Call<BaseResponseServerless<LoginResponse>>

    @POST("customer/login/facebook")
    fun facebookLogin(@Body fbLoginRequest: SocialLoginRequest
    ): Call<BaseResponseServerless<LoginResponse>>


    @POST("customer/login")
    fun login(
        @Body loginRequest: LoginRequest
    ): Call<BaseResponseServerless<LoginResponse>>

    /**
     * A PUT to the same path that getProfile reads, but the reply is parsed as UserEditResponse
     * rather than UserResponse.
     */
    @PUT("customer/profile")
    fun updateProfileData(
        @Header("Authorization") session: String,
        @Body updateProfileRequest: UpdateProfileRequest
    ): Call<BaseResponseServerless<UserEditResponse>>

    /**
     * The body is a raw Gson JsonObject that is written out as built, so its field names are
     * whatever the caller puts in and no request class constrains them.
     */
    @POST("Front_API_getUpdateAllLoyaltydata")
    fun frontAPIGetUpdateLoyaltyData(
        @Header("session") session: String,
        @Body jsonObject: JsonObject
    ): Call<BaseResponse<Any>>

    /**
     * A POST that carries only the session header and no body.
     */
    @POST("getmanageAddresses")
    fun getManageAddresses(@Header("session") session: String): Call<BaseResponse<List<GetmanageAddressesResponse>>>

    /**
     * addressID is an Int converted to text for the path; on success the payload is an
     * EmptyBodyResponse.
     */
    @DELETE("customer/address/{addressID}")
    fun removeAddress(@Header("Authorization") authorization: String,
        @Path("addressID") addressID: Int): Call<BaseResponseServerless<EmptyBodyResponse>>

    @POST("makedefaultcustomerAddress")
    fun makeDefaultCustomerAddress(
        @Header("session") session: String, @Body makeDefaultCusAddRequest: MakedefaultcusAddRequest
    ): Call<BaseResponse<Any>>

    /**
     * This method sends neither a body nor a token header.
     */
    @GET("customer/profile/invite")
    fun inviteFriend(): Call<BaseResponseServerless<InviteFriendResponse>>

    @POST("getOrderReviewRating")
    fun getReviewRating(
        @Header("session") session: String,
        @Body reviewRatingReq: ReviewRatingReq
    ): Call<BaseResponse<Any>>

    @POST("customerReorder")
    fun customerReorder(
        @Header("session") session: String,
        @Body customerReorderRequest: CustomerReorderRequest
    ): Call<BaseResponse<Any>>


    /**
     * Sends no session header; the reply is a list of categories, each paired with its products.
     */
    @POST("getCategoriwise_product_front")
    fun getCategoriwiseProductFront(
        @Body getCategoryWIseProFRequest: GetCategoryWIseProFRequest)
    : Call<BaseResponse<List<StoreCategoryWithProduct>>>

    /**
     * An Observable, so each subscription issues a new request.
     */
    @POST("getSimilarProduct")
    fun getSimilarProduct(
        @Body similarProductReq: SimilarProductReq
    ): Observable<BaseResponse<List<Product>>>

    /**
     * The leading slash makes Retrofit resolve this path against the host root, dropping any path
     * segments in the base URL; getCustomerTransactions does the same.
     */
    @POST("/getRefDeepLink")
    fun getRefDeepLink(@Header("session") session: String): Call<GetRefDeepLInkResponse>

    @POST("getLastOrderRated")
    fun getLastOrderRated(@Header("session") session: String): Call<LastOrderRatedResp>

    @POST("CheckWishlistcate")
    fun getCheckWishlistCategory(@Header("session") session: String,@Body checkWishlistCatReq: CheckWishlistCatReq): Call<CheckWishlistCatResp>

    /**
     * Returns the updated cart as GetCartApiResponse inside BaseResponse through an Observable.
     * This is the same payload type as getCartServerless, but under the older envelope.
     */
    @POST("updateSubstituteOption")
    fun updateSubstitute(@Header("session") session: String,
                           @Body updateSubstituteReq: UpdateSubstituteReq):  Observable<BaseResponse<GetCartApiResponse>>

    /**
     * Has the same leading-slash resolution as getRefDeepLink; the reply is TransactionsResponse
     * with no envelope.
     */
    @POST("/getAllTransactions")
    fun getCustomerTransactions(@Header("session") session: String): Call<TransactionsResponse>

    @POST("getBanks")
    fun getBanks(@Header("session") session: String): Call<BanksResponse>

    /**
     * Unlike getBanks, this call and saveBankDetails and payOutCustomer send no session header,
     * only a body.
     */
    @POST("getCustomerBankAccount")
    fun getCustomerBankAccount(@Body getBankAccountReq: GetBankAccountReq): Call<BankAccountResponse>

    /**
     * The body type getReviewReq is a class whose name starts with a lower-case letter; the reply
     * is a list of ReviewRes.
     */
    @POST("getCustomerReviews")
    fun getCustomerReviews(@Body getReviewReq: getReviewReq) : Call<BaseResponse<List<ReviewRes>>>

    @POST("addRecipeToCart")
    fun addRecipeToCart(@Header("session") session: String, @Body addRecipeToCartReq: AddRecipeToCartRequest):  Call<AddRecipeToCartResponse>

    @POST("getCustomerOrderDetails")
    fun getCustomerOrderDetails(
        @Header("session") session: String,
        @Body getCustomerOrderDetailsReq: GetCustomerOrderDetailsReq
    ): Call<BaseResponse<GetCustomerOrderDetailsResponse>>


    @POST("getNearestStores")
    fun getNearestStores(@Body nearestStoresReq: NearestStoresReq): Call<BaseResponse<List<NearestStoresRes>>>

    /**
     * Returns the deals as a RecursiveCategory inside BaseResponse.
     */
    @POST("getCategorisedDeals")
    fun getCategorisedDeals(@Body categorisedDealsReq: CategorisedDealsReq): Call<BaseResponse<RecursiveCategory>>

    @POST("getWishlistCategorylist")
    fun getWishlistCategoryList(
        @Header("session") session: String
    ): Call<BaseResponse<List<GetWishListCategoryResponse>>>

    /**
     * A POST with no body and no header.
     */
    @POST("getAddressesType")
    fun getAddressesType(): Call<BaseResponse<List<GetAddressesTypeResponse>>>

    /**
     * Reuses ProductDetailReq, the body type of getProductDetail, as its removal request, and
     * returns an Observable.
     */
    @POST("removeWishlist")
    fun removeWishlist(
        @Header("session") session: String,
        @Body productDetailReq: ProductDetailReq
    ): Observable<BaseResponse<Any>>

    @POST("seenReview")
    fun seenReview(@Body seenReviewReq: SeenReviewReq): Call<BaseResponse<Any>>

    @POST("addBankAccount")
    fun saveBankDetails(@Body saveBankDetailsReq: SaveBankDetailsReq): Call<BaseResponse<Any>>

    @POST("payOutCustomer")
    fun payOutCustomer(@Body payOutCustomerRequest: PayOutCustomerRequest): Call<PayOutCustomerResponse>

    /**
     * Carries only the session header and no body.
     */
    @POST("getCustomerLastOrderID")
    fun getCustomerLastOrderID(
        @Header("session") session: String,
    ): Call<BaseResponse<GetCustomerLastOrderIDResponse>>

    /**
     * The singular getRecipe takes a GetRecipeRequest body, whereas getRecipes sends none.
     */
    @POST("getRecipe")
    fun getRecipe(@Body getRecipeReq: GetRecipeRequest): Call<GetRecipeResponse>

    @GET("malls/home")
    fun getMallHome(@Header("Authorization") session: String): Call<BaseResponseServerless<List<GetMallHome>>>


    @GET("customer/address/malls")
    fun GetAddressMalls(@Header("Authorization") session: String ): Call<BaseResponseServerless<List<GetAddressMalls>>>

    /**
     * Sends a ResetPasswordRequest as a PATCH to the password-reset path; like forgotPassword, it
     * returns MessageStatusResponse rather than a serverless envelope.
     */
    @PATCH("customer/reset/password")
    fun verifyOTP(@Body otpPasswordRequest: ResetPasswordRequest): Call<MessageStatusResponse>

    /**
     * POSTs a VerifyEmailRequest to the OTP verification path; on success the payload is empty.
     */
    @POST("customer/verification/otp")
    fun verifyRegistrationEmail(@Body verifyEmailRequest: VerifyEmailRequest): Call<BaseResponseServerless<EmptyBodyResponse>>

    /**
     * A PATCH to the OTP-generation path with a ForgotPasswordRequest body.
     */
    @PATCH("customer/otp/generate")
    fun forgotPassword(@Body forgotPasswordRequest: ForgotPasswordRequest): Call<MessageStatusResponse>

    /**
     * A session-header password change, separate from the PATCH reset paths above.
     */
    @POST("changePassword")
    fun changePassword(@Header("session") session: String,@Body changePasswordRequest: ChangePasswordRequest
    ): Call<ChangePasswordResponse>

    @POST("getWalletBalance")
    fun getWalletBalance(@Header("session") session: String): Call<BaseResponse<GetWalletBalanceResponse>>

    /**
     * Retrofit leaves a query parameter off the URL when its value is null, but page is non-null
     * and always sent. For example, mallID = null, pageSize = null and page = 2 produce
     * "malls/deals?page=2".
     */
    @GET("malls/deals")
    fun getDealsPerVendor(@Header("Authorization") session: String,@Query("mallID") mallID: Int?,@Query("pageSize") pageSize: Int?,@Query("page") page: Int): Call<BaseResponseServerless<List<DealVendor>>>

    /**
     * Sends no session header; the payload stays untyped.
     */
    @POST("StoreDistance")
    fun getStoreDistance(@Body storeDistanceReq: StoreDistanceReq): Call<BaseResponse<Any>>

    /**
     * The Boolean flags go out as "true" or "false", date is sent exactly as the caller formats
     * it, and mallID is omitted when null.
     */
    @GET("booking/slots")
    fun getTimeSlotServerless(@Header("Authorization") session: String,@Query("date") date:String,
     @Query("allowEmptyCart") allowEmptyCart:Boolean,
     @Query("isDynamicDeliveries") isDynamicDeliveries:Boolean,@Query("mallID") mallID: Int?): Call<BaseResponseServerless<List<TimeSlotResponse>>>

    /**
     * Takes the same mallID, allowEmptyCart and isDynamicDeliveries query values as
     * getTimeSlotServerless, but no date.
     */
    @GET("booking/dates")
    fun availableDates(@Header("Authorization") session: String,@Query("mallID") mallID: Int?,
                       @Query("allowEmptyCart") allowEmptyCart:Boolean,
                       @Query("isDynamicDeliveries") isDynamicDeliveries:Boolean):
            Call<BaseResponseServerless<List<AvailableDateSlotResponse>>>

    /**
     * Applies the coupon via PUT and returns ModifyCartResponse, the same shape as cart item
     * changes and cart clear.
     */
    @PUT("cart/coupon")
    fun applyCartCouponServerless(@Header("Authorization") session: String, @Body couponReq: CouponReq):
            Call<BaseResponseServerless<ModifyCartResponse>>


    /**
     * orderId is a String placed in the path and URL-encoded; the reply is
     * CompletedOrderDetailsResponse with no envelope.
     */
    @GET("orders/completed/{orderId}")
    fun getCompletedOrderDetails(@Header("Authorization") session: String,
                                 @Path("orderId") orderId: String):
            Call<CompletedOrderDetailsResponse>

    /**
     * Sends an "Authorization" header but expects the older BaseResponse envelope, unlike most
     * resource-style paths.
     */
    @GET("orders/completed")
    fun getCompletedOrders(@Header("Authorization") session: String):
            Call<BaseResponse<List<CompletedOrder>>>

    @GET("customer/cards/loyalty")
    fun getLoyaltyCards(@Header("Authorization") session: String): Call<BaseResponse<List<LoyaltyCard>>>

    @Headers("Content-Type: application/json")
    @POST("orders/reorder")
    fun reOrder(@Header("Authorization") session: String,@Body orderReq: Map<String,String>): Call<BaseResponse<Any>>

    @GET("orders/cancel/reasons")
    fun getCancelOrderReasons(@Header("Authorization") session: String):
            Call<BaseResponse<List<CancelReason>>>

    /**
     * The cancellation details travel in CancelOrderReq; on success the payload is an
     * EmptyBodyResponse.
     */
    @POST("orders/cancel")
    fun cancelOrder(@Header("Authorization") session: String,@Body cancelReq: CancelOrderReq):
            Call<BaseResponseServerless<EmptyBodyResponse>>

    /**
     * page and perPage are both nullable and omitted when null, so getOrderHistory(token, null,
     * null) requests plain "orders".
     */
    @GET("orders")
    fun getOrderHistory(
        @Header("Authorization") session: String, @Query("page") page: Int?
        , @Query("perPage") perPage: Int?
    ): Call<BaseResponseServerless<List<Order>>>

    /**
     * PUTs a single LoyaltyCard as the body and receives the full card list back.
     */
    @PUT("customer/card/loyalty")
    fun updateLoyaltyCard(@Header("Authorization") session: String
    , @Body cardDetails: LoyaltyCard): Call<BaseResponse<List<LoyaltyCard>>>

    /**
     * The third use of the "production" path, with the reply parsed as SanityCharityResponseModel.
     */
    @GET("production")
    fun getCharityDetails(@Query(value = "query") queryString: String): Call<SanityCharityResponseModel>

    @GET("production")
    fun getHomeSliderImages(@Query(value = "query") queryStr: String): Call<SanityResponse>

    @GET("chat/customer/authenticate")
    fun chatAuthenticate(@Header("Authorization") session: String)
    : Call<ChatUserResponse>

    /**
     * The upload is sent as a JSON body built from UploadFileReq, not as a multipart request; the
     * reply wraps an ImageResponse.
     */
    @POST("chat/customer/file")
    fun uploadChatFile(@Header("Authorization") session: String
                       ,@Body uploadReq: UploadFileReq): Call<BaseResponse<ImageResponse>>

    /**
     * mallID here is a non-null String, unlike the nullable Int mallID elsewhere, so it is always
     * sent.
     */
    @GET("products/promoted")
    fun getPromotedProducts(@Header("Authorization") session: String
                            ,@Query("mallID") mallID: String): Call<BaseResponse<List<ProductPromoted>>>

    //*************************************************************************************************************************
    //Cart
    //*************************************************************************************************************************
    @POST("cart/item/{productID}")
    fun addToCartServerless(@Header("Authorization") authorization: String, @Path("productID") productID: String,
                  @Body addToCartRequestParams: AddToCartReqServerless): Call<BaseResponseServerless<ModifyCartResponse>>

}
