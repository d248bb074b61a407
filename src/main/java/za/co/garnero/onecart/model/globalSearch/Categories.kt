/*
 * Category names at two levels, each list empty by default.
 */
package za.co.garnero.onecart.model.globalSearch

class Categories(
    val lvl0: List<String> = ArrayList(),
    val lvl1: List<String> = ArrayList()
)
