/*
 * Holds a printer's name and address together as one immutable value.
 */
package com.pos.shop.data

data class BondedPrinter(val name: String, val address: String)
