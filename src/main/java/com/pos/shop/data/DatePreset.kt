/*
 * Four fixed choices: Today, Week, Month and Custom.
 */
package com.pos.shop.data

enum class DatePreset { Today, Week, Month, Custom }
