/*
 * Stand-in for the host framework's configuration of one parameter of a configured script.
 */
package com.cyrarix.model.search.configured;

import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.html.i18n.HtmlResKey;
import com.cyrarix.model.search.expr.config.dom.Expr;
import com.cyrarix.model.util.TLModelPartRef;

/**
 * A named, typed parameter of a script, with an optional default value.
 */
public interface ScriptParameter extends NamedConfigMandatory {

	/** The type of the parameter's values. */
	@Name("type")
	@Mandatory
	TLModelPartRef getType();

	/** Setter for {@link #getType()}. */
	void setType(TLModelPartRef value);

	/** What the parameter means. */
	@Name("description")
	@Nullable
	HtmlResKey getDescription();

	/** Setter for {@link #getDescription()}. */
	void setDescription(HtmlResKey value);

	/** Whether a value must be given. */
	@Name("mandatory")
	boolean isMandatory();

	/** Setter for {@link #isMandatory()}. */
	void setMandatory(boolean value);

	/** Whether the parameter takes several values. */
	@Name("multiple")
	boolean isMultiple();

	/** Setter for {@link #isMultiple()}. */
	void setMultiple(boolean value);

	/** The value when none is given. */
	@Name("default-value")
	@Nullable
	Expr getDefaultValue();

	/** Setter for {@link #getDefaultValue()}. */
	void setDefaultValue(Expr value);
}
