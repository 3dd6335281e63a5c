package com.drasavel.storage.models;

/**
 * What the rent flow starts from.
 */
public class RegistrationInfo {
    public Location location;
}
