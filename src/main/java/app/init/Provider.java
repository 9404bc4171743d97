package app.init;

/**
 * Type of Holder's cached service; no member is used.
 */
interface Provider
{
}
