/*
 * Gives the BER sequence stream a distinct type with no added members.
 */
package crypto;

public class AlgorithmHolder extends BerSequenceStream
{
}
