package za.co.garnero.onecart.custom

/**
 * Exception thrown when attempting to build an object from an incomplete  object builder.
 */
class IncompleteBuilderException : IllegalArgumentException {
    /**
     * Built with no message.
     */
    constructor() : super()

    constructor(msg: String) : super(msg)
}
