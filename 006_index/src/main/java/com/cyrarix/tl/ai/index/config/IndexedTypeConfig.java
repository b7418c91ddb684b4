package com.cyrarix.tl.ai.index.config;

import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.annotation.DefaultContainer;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.BooleanDefault;
import com.cyrarix.model.search.expr.config.dom.Expr;

import java.util.List;

/**
 * One type to index, together with what is indexed from it.
 */
public interface IndexedTypeConfig extends ConfigurationItem {

	String NAME = "name";

	String TEXTS = "texts";

	String SCOPE = "scope";

	String KEYWORDS = "keywords";

	String LABEL_PREFIX = "label-prefix";

	/**
	 * The qualified name of the class to index, e.g. <code>my.module:Ticket</code>.
	 * 
	 * <p>
	 * Includes all of its specializations.
	 * </p>
	 */
	@Name(NAME)
	@Mandatory
	String getName();

	/**
	 * The texts to find the object by.
	 */
	@Name(TEXTS)
	@EntryTag("text")
	@DefaultContainer
	List<TextPart> getTexts();

	/**
	 * Delivers the scope objects of an indexed object; <code>null</code> for an unscoped type.
	 */
	@Name(SCOPE)
	@Nullable
	Expr getScope();

	/**
	 * Values computed by a script for filtering.
	 */
	@Name(KEYWORDS)
	@EntryTag("keyword")
	@Key(Keyword.NAME)
	List<Keyword> getKeywords();

	/**
	 * Whether the label of the object is prepended to the text of each chunk for computing the
	 * vector.
	 */
	@Name(LABEL_PREFIX)
	@BooleanDefault(true)
	boolean getLabelPrefix();

	/**
	 * One text of an object.
	 */
	interface TextPart extends ConfigurationItem {

		String NAME = "name";

		String ATTRIBUTE = "attribute";

		String SCRIPT = "script";

		String READS = "reads";

		/**
		 * The name identifying this text; defaults to the attribute name. Mandatory for script
		 * texts.
		 */
		@Name(NAME)
		@Nullable
		String getPartName();

		/**
		 * The name of the attribute holding the text.
		 */
		@Name(ATTRIBUTE)
		@Nullable
		String getAttribute();

		/**
		 * Delivers the text. Mutually exclusive with {@link #getAttribute()}; requires a name.
		 * 
		 * <p>
		 * The expression has the indexed object as its argument.
		 * </p>
		 */
		@Name(SCRIPT)
		@Nullable
		Expr getScript();

		/**
		 * The names of all attributes the <code>script</code> of this part reads.
		 */
		@Name(READS)
		@Format(CommaSeparatedStrings.class)
		List<String> getReads();

	}

	/**
	 * A keyword: a value computed from an object by a <code>script</code>.
	 *
	 * <p>
	 * Every keyword needs <code>reads</code> with the names of the attributes its script reads.
	 * </p>
	 */
	interface Keyword extends ConfigurationItem {

		String NAME = "name";

		String SCRIPT = "script";

		String READS = "reads";

		/**
		 * The name of the keyword.
		 */
		@Name(NAME)
		@Mandatory
		String getName();

		/**
		 * Delivers the value for the current object.
		 */
		@Name(SCRIPT)
		@Mandatory
		Expr getScript();

		/**
		 * The names of the attributes <code>script</code> reads; must not be empty.
		 */
		@Name(READS)
		@Format(CommaSeparatedStrings.class)
		List<String> getReads();

	}

}
