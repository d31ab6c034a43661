package app.fare

import java.io.Serializable
import w6.c_2

/**
 * Every field is a String defaulting to "", including distance, amount and time, so an instance
 * can be built with no arguments. It is not a data class, so equality is by identity.
 */
class RideInfo(
    @c_2("ride_id")         val rideId: String = "",
    @c_2("customer")        val customer: String = "",
    @c_2("driver")          val driver: String = "",
    @c_2("fleetid")         val fleetId: String = "",
    @c_2("pickup_adress")   val pickupAddress: String = "",
    @c_2("drop_address")    val dropAddress: String = "",
    @c_2("pikup_location")  val pickupLocation: String = "",
    @c_2("drop_location")   val dropLocation: String = "",
    @c_2("distance")        val distance: String = "",
    @c_2("status")          val status: String = "",
    @c_2("payment_mode")    val paymentMode: String = "",
    @c_2("payment_status")  val paymentStatus: String = "",
    @c_2("amount")          val amount: String = "",
    @c_2("time")            val time: String = "",
    @c_2("customer_phone")  val customerPhone: String = "",
    @c_2("deviceid")        val deviceId: String = "",
    @c_2("ride_type")       val rideType: String = "",
    @c_2("message")         val message: String = "",
    @c_2("cmsgid")          val cmsgId: String = "",
) : Serializable
