package mellevex.tables;

/**
 * The base of the classes that describe the fields (columns) of the device's tables.
 */
public abstract class FieldManager
{
}
