package ai.fenvavio.documents.plan;

/** Standard {@link NamedCode} notice entries. */
public enum StandardNoticeCode implements NamedCode
{
	/** The mask character was replaced by another character */
	MASK_CHARACTER_REPLACED(CountedBy.PLAN),
	/** <i>N</i> addresses were refused for masking */
	ADDRESSES_REFUSED(CountedBy.PLAN),
	/** <i>N</i> blocks were removed */
	BLOCKS_REMOVED(CountedBy.PLAN),
	/** <i>N</i> parts were removed */
	PARTS_REMOVED(CountedBy.SAVE),
	/** <i>N</i> parts were replaced with copies with their blocks removed */
	PARTS_REPLACED(CountedBy.SAVE),
	/** <i>N</i> unaddressed duplicates of masked segments in the text were masked */
	HIDDEN_COPIES_MASKED(CountedBy.SAVE);

	/** Whether a notice's count is known from the plan or only from the save. */
	public enum CountedBy
	{
		/**
		 * PLAN counts are reported from the plan itself; SAVE counts are only known after the
		 * document is written.
		 */
		PLAN, SAVE
	}

	private final CountedBy countedBy;

	/**
	 * Each constant fixes when its count is known, so the report can tell plan-time counts from
	 * save-time counts.
	 */
	StandardNoticeCode(CountedBy countedBy)
	{
		this.countedBy = countedBy;
	}

	/** The count of this notice is known at plan time or only once saving is done. */
	public CountedBy countedBy()
	{
		return countedBy;
	}
}
