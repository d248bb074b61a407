// Stand-in for Google Places SDK 2.x TypeFilter: the kind of place autocomplete returns (sent as "types").
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
