package mellevex.dotcom;

/**
 * The result of comparing a study's attributes with a device's copy: equal, different, or failed.
 */
public enum CheckResult
{
	OK, ERROR, DIFFER
}
