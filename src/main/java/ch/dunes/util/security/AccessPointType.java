/*
 * Enumerates six access point kinds; the constants carry no data or behaviour.
 */
package ch.dunes.util.security;

public enum AccessPointType
{
    rest,
    internal,
    client,
    server,
    custom_forms_scripts,
    other;
}
