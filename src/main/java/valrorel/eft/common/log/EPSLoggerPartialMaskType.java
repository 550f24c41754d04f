package valrorel.eft.common.log;

/**
 * <b>Partial mask definition for the logger.</b>
 *
 * fieldName Name of the field in the logger messages (without the starting '<' for XML or the quotes for JSON).
 * mask String how the field content can be masked.
 *
 */
public class EPSLoggerPartialMaskType
{

    /**
     * Create partial masking setup.
     * @param FieldName Name of the field in the logger messages (without the starting '<' for XML or the quotes for JSON).
     * @param Mask String how the field content can be masked.
     */
    EPSLoggerPartialMaskType(String FieldName, String Mask)
    {
        // The name is used as given: maskPrivateData prepends '<' for XML and wraps it in quotes
        // followed by ':' for JSON.
        fieldName = FieldName;
        mask = Mask;
    }

    private String fieldName = null;
    private String mask = null;

    /**
     * Get fieldname.
     * @return String fieldname.
     */
    protected String getFieldName()
    {
        return fieldName;
    }

    /**
     * Get mask.
     * @return String mask.
     */
    protected String getMask()
    {
        return mask;
    }

    /**
     * Set fieldname.
     */
    protected void setFieldName(String value)
    {
        // The list entry is read on every log call, so a changed name applies from the next
        // message.
        fieldName = value;
    }

    /**
     * Set mask.
     */
    protected void setMask(String value)
    {
        mask = value;
    }

}
