/*
 * Holds one ride as flat string properties, each bound to a JSON key through Gson's
 * @SerializedName, and is Serializable so the object can also go through Java serialization.
 */
package app.fare

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * All parameters default to an empty string, so Kotlin also emits a no-argument constructor; Gson
 * can use it, which leaves absent keys as empty strings rather than null.
 */
class RideInfo(
    @SerializedName("ride_id")         val rideId: String = "",
    @SerializedName("customer")        val customer: String = "",
    @SerializedName("driver")          val driver: String = "",
    @SerializedName("fleetid")         val fleetId: String = "",
    @SerializedName("pickup_adress")   val pickupAddress: String = "",
    @SerializedName("drop_address")    val dropAddress: String = "",
    @SerializedName("pikup_location")  val pickupLocation: String = "",
    @SerializedName("drop_location")   val dropLocation: String = "",
    @SerializedName("distance")        val distance: String = "",
    @SerializedName("status")          val status: String = "",
    @SerializedName("payment_mode")    val paymentMode: String = "",
    @SerializedName("payment_status")  val paymentStatus: String = "",
    @SerializedName("amount")          val amount: String = "",
    @SerializedName("time")            val time: String = "",
    @SerializedName("customer_phone")  val customerPhone: String = "",
    @SerializedName("deviceid")        val deviceId: String = "",
    @SerializedName("ride_type")       val rideType: String = "",
    @SerializedName("message")         val message: String = "",
    @SerializedName("cmsgid")          val cmsgId: String = "",
) : Serializable
