/*
 * Starts wallet, Ozow and Peach payment requests and routes each result to a listener. Each method
 * builds its call from RetroFitService.service, passes it through RetroFitService.useNetwork and
 * subscribes with a success handler and an error handler. Unlike the order calls, no status code
 * reaches the listener, and the error path drops the throwable after logging it.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Log
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.PaymentReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.CreateOrderResponse
import za.co.garnero.onecart.model.responseModels.OzowResponse
import za.co.garnero.onecart.model.responseModels.PeachBaseResponse
import za.co.garnero.onecart.model.responseModels.PeachResponse

class PaymentService {
  companion object {

    fun makeWalletPayment(session: String, paymentReq: PaymentReq, onWalletPayment: OnWalletPayment) {
      // The response is forwarded as received; none of its fields are inspected here.
      RetroFitService.useNetwork(RetroFitService.service.makeWalletPayment(session, paymentReq))
        .subscribe({ response ->
          onWalletPayment.onWalletPayment(response)
        }, { throwable ->
          onWalletPayment.onError()
          Log.e("[RETROFIT]", "Timeout: ", throwable)
        })
    }

    fun makeOzowPayment(session: String, paymentReq: PaymentReq, onOzowPayment: OnOzowPayment) {
      RetroFitService.useNetwork(RetroFitService.service.makeOzowPayment(session, paymentReq))
        .subscribe({ response ->
          onOzowPayment.onOzowPayment(response)
        }, { throwable ->
          onOzowPayment.onError()
          Log.e("[RETROFIT]", "Timeout: ", throwable)
        })
    }

    fun makePeachPayment(session: String, paymentReq: PaymentReq, onPeachPayment: OnPeachPayment) {
      RetroFitService.useNetwork(RetroFitService.service.makePeachPayment(session, paymentReq))
        .subscribe({ response ->
          onPeachPayment.onPeachPayment(response)
        }, { throwable ->
          onPeachPayment.onError()
          Log.e("[RETROFIT]", "Timeout: ", throwable)
        })
    }
  }

  /**
   * Each payment listener receives either its typed response or a bare onError, depending on which
   * handler the subscription calls.
   */
  interface OnWalletPayment {
    fun onWalletPayment(it: BaseResponse<CreateOrderResponse>)
    fun onError()
  }

  interface OnPeachPayment {
    fun onPeachPayment(it: PeachBaseResponse<PeachResponse>)
    fun onError()
  }

  interface OnOzowPayment {
    fun onOzowPayment(it: OzowResponse)
    fun onError()
  }
}
