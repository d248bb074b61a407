package crypto;

/**
 * INVALID is ordinal 0.
 */
public enum FieldType
{
  INVALID,
  TEXT,
  SINGLE_SELECT,
  MULTI_SELECT,
  OOB,
  HTML
}
// End of FieldType.java
