/*
 * Holds six challenge-related strings as a mutable bean. Each field is public and also has a
 * matching getter and setter that read or assign it directly, with no checks.
 */
package com.alrovan.ipworks3ds.sdk;

public final class ChallengeParameters
{
    /**
     * Every field starts as null because the constructor assigns nothing. Getters return null
     * until the matching setter, or a direct field write, runs.
     */
    public String threeDSServerTransactionID;
    public String threeDSRequestorAppURL;
    public String threeDSServerAuthResponse;
    public String acsTransactionID;
    public String acsRefNumber;
    public String acsSignedContent;

    public ChallengeParameters()
    {
    }

    /**
     * This field's accessor pair is named get3DS/set3DS, unlike the field name
     * threeDSServerTransactionID.
     */
    public String get3DSServerTransactionID()
    {
        return  threeDSServerTransactionID;
    }

    public String getAcsRefNumber()
    {
        return  acsRefNumber;
    }

    public String getAcsSignedContent()
    {
        return acsSignedContent;
    }

    public String getAcsTransactionID() {
        return acsTransactionID;
    }

    public String getThreeDSRequestorAppURL() {
        return threeDSRequestorAppURL;
    }

    public String getThreeDSServerAuthResponse()
    {
        return threeDSServerAuthResponse;
    }

    public void set3DSServerTransactionID(String value)
    {
        threeDSServerTransactionID = value;
    }

    public void setAcsRefNumber(String value)
    {
        acsRefNumber = value;
    }

    public void setAcsSignedContent(String acsSignedContent) {
        this.acsSignedContent = acsSignedContent;
    }

    public void setAcsTransactionID(String value)
    {
        acsTransactionID = value;
    }

    public void setThreeDSRequestorAppURL(String value) {
        threeDSRequestorAppURL = value;
    }

    public void setThreeDSServerAuthResponse(String value)
    {
        threeDSServerAuthResponse = value;
    }
}
