/*
 * Holds an ordered list of SkillSummary entries in one final ArrayList that is never replaced,
 * only cleared and refilled. setSkills rejects null with IllegalArgumentException and otherwise
 * copies the given elements into that list, while addSkill and removeSkill change it one entry at
 * a time. writeFields emits the list as a JSON array in which each entry writes itself. readField
 * reads such an array into a new list, building each entry with SkillSummary.readSkillSummary, and
 * then installs it through setSkills.
 */
package com.cyrarix.tl.ai.core.tools.authoring.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List of all skills.
 */
public class SkillListResult extends AbstractDataObject implements ReflectiveDataObject {
	
	/** Type name for {@link SkillListResult}. */
	public static final String SKILL_LIST_RESULT__TYPE = "SkillListResult";
	
	/** Property name for {@link #getSkills()}. */
	public static final String SKILLS__PROP = "skills";
	
	/** Creates a {@link SkillListResult} instance. */
	public static SkillListResult create() {
		return new SkillListResult();
	}
	
	/**
	 * getSkills and get hand out this very list, so a caller that modifies the returned list
	 * changes this result directly.
	 */
	private final List<SkillSummary> _skills = new ArrayList<>();
	
	/** Constructor for {@link SkillListResult}. */
	protected SkillListResult() {
		super();
	}
	
	/** Available skills. */
	public final List<SkillSummary> getSkills() {
		return _skills;
	}
	
	/**
	 * Setter for {@link #getSkills()}.
	 *
	 * @see #getSkills()
	 */
	public SkillListResult setSkills(List<? extends SkillSummary> value) {
		internalSetSkills(value);
		return this;
	}
	
	/** Implementation of {@link #setSkills(List)}. */
	protected final void internalSetSkills(List<? extends SkillSummary> value) {
		// The null check runs before clear, so a rejected call leaves the current entries
		// untouched.
		if (value == null) throw new IllegalArgumentException("Property 'skills' cannot be null.");
		_skills.clear();
		_skills.addAll(value);
	}
	
	/**
	 * Adds a value to {@link #getSkills()}.
	 *
	 * @see #getSkills()
	 */
	public SkillListResult addSkill(SkillSummary value) {
		internalAddSkill(value);
		return this;
	}
	
	/** Implementation of {@link #addSkill(SkillSummary)}. */
	protected final void internalAddSkill(SkillSummary value) {
		// No check for null or duplicates: adding the same summary twice stores it twice.
		_skills.add(value);
	}
	
	/** Removes a value from {@link #getSkills()}. */
	public final void removeSkill(SkillSummary value) {
		// List.remove(Object) drops only the first element equal to value; if none matches, the
		// list stays as it was.
		_skills.remove(value);
	}
	
	@Override
	public String jsonType() {
		return SKILL_LIST_RESULT__TYPE;
	}
	
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(SKILLS__PROP));
	
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}
	
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}
	
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}
	
	@Override
	public Object get(String property) {
		switch (property) {
			// Returns the live list rather than a copy, the same object getSkills returns.
			case SKILLS__PROP: return getSkills();
		}
		return null;
	}
	
	@Override
	public void set(String property, Object value) {
		switch (property) {
			case SKILLS__PROP: internalSetSkills(Conversions.asList(SkillSummary.class, value)); break;
		}
	}
	
	/** Reads a new instance from the given reader. */
	public static SkillListResult readSkillListResult(JsonReader in) throws IOException {
		SkillListResult result = new SkillListResult();
		result.readContent(in);
		return result;
	}
	
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}
	
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(SKILLS__PROP);
		// Each entry becomes a nested object inside the array; an empty list is written as [].
		out.beginArray();
		for (SkillSummary x : getSkills()) {
			x.writeTo(out);
		}
		out.endArray();
	}
	
	@Override
	protected void readField(JsonReader in, String property) throws IOException {
		switch (property) {
			case SKILLS__PROP: {
				// Entries are gathered in a separate list, so the held list is replaced only after
				// the whole array has been read; an IOException partway through leaves the old
				// entries in place.
				List<SkillSummary> value = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					value.add(SkillSummary.readSkillSummary(in));
				}
				in.endArray();
				setSkills(value);
				break;
			}
			// Names other than "skills" are passed to the superclass.
			default: super.readField(in, property);
		}
	}
	
}
