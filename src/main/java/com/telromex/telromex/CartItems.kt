package com.telromex.telromex

/** Shows the number of items of the shop's cart on the cart badge. */
fun cartItemNumbersUpdate(cartItems: Int, activity: MainActivity, cartGID: Int, cartFirstname: String) {
    activity.binding.itemsCount.text = cartItems.toString()
}
