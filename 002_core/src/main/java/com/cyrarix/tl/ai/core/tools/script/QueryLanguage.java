package com.cyrarix.tl.ai.core.tools.script;

/**
 * Reference text for the verified subset of the TL-Script query language
 * that is given to an agent.
 */
public final class QueryLanguage {

	/**
	 * Holds only constants and static helpers, so no instance is ever created.
	 */
	private QueryLanguage() {
		// Utility.
	}

	/**
	 * Marks the place in an instruction where the cheat-sheet has to appear,
	 * see {@link #expand(String)}.
	 */
	public static final String PLACEHOLDER = "<<QUERY_LANGUAGE_CHEAT_SHEET>>";

	/** The functions for <em>reading</em>. */
	public static final String READING =
		"""
		Reading:
		- all(`m:T`) - every instance of a type.
		- "T:123".objectResolveKey() - the object with a known id, written exactly as \
		your context or a tool answer gives it ('TypeName:id'); null if it does not exist \
		or the user may not read it. Use it, never a search by name, for an object you already know.
		- $x.get(`m:T#attr`) - an attribute value; a list for an attribute with several values.
		- $x.referers(`m:Other#ref`) - the objects whose reference ref points to $x.
		- $set.filter(x -> $x.get(`m:T#attr`) == 5), $set.map(x -> ...), $set.size(), $set.isEmpty(), \
		$set.firstElement(), $set.singleElement() (fails unless there is exactly one), $set.toSet() (without duplicates).
		- Numbers of a set: $set.map(x -> $x.get(`m:T#n`)).sum(), also .max(), .min(), .average() - numbers only, not dates.
		- Sort: $set.sort((x -> $x.get(`m:T#attr`)).comparator()), descending .comparator().desc(). \
		The latest date is the first element of the descending sort.
		- Group: $set.groupBy(x -> $x.get(`m:T#status`), g -> $g.size()) - a dictionary from each value \
		to the number of elements that have it; the second function may compute anything else from the group $g.
		- Conditions: ==, !=, <, <=, >, >=, && (or and), || (or or), !, ifElse(cond, then, else). \
		An enumeration value is the literal `m:Enum#NAME`, never a string.
		- Texts: $s.isStringEqual("text") to compare (not ==), $s.stringContains("part"), $s.toLowerCase(), \
		toString($x) for a label.
		- Dates: today(); compare a date attribute directly, $d >= today(). Months count from 0: \
		date(2027, 4, 14) is 14 May 2027. Parts of a date: $d.toUserCalendar().year(), .month() (0 = January), .day(). \
		Thirty days later: today().toUserCalendar().withDayAdded(30).toDate(), likewise withMonthAdded and withYearAdded. \
		The month as a text: dateFormat("yyyy-MM").format($d).
		- round(value: $n, digits: 2), $x.instanceOf(`m:T`).
		- filterSecurity(all(`m:T`)) - only the objects the user may read. Use it before you count objects or \
		turn them into text: a number and a label are plain values and are not filtered afterwards.
		- Several results: a dictionary with quoted keys, {"open": $a.size(), "total": $b.size()} \
		(not {open = ...}).
		""";

	/** The functions for <em>writing</em> - {@code changeData} only. */
	public static final String WRITING =
		"""
		Writing (changeData only):
		- $x.set(`m:T#attr`, value) - replaces the value; a list for an attribute with several values.
		- $x.add(`m:T#attr`, $v) / $x.remove(`m:T#attr`, $v) - one element of such an attribute.
		- $x..set(`m:T#a`, 1)..set(`m:T#b`, 2) - '..' returns $x itself, for several changes of one object.
		- $set.foreach(x -> $x.set(`m:T#attr`, ...)) - the same change on every element.
		- new(`m:T`), or new(type: `m:T`, context: $parent) for a part of $parent, placed with \
		$parent.add(`m:P#parts`, $child) - or $parent.set(`m:P#part`, $child) where it holds one.
		- A text in several languages: #('Summer party'@en, 'Sommerfest'@de).
		- $x.delete().
		- Several steps: a block { a = ...; b = ...; $b.set(...) } - bind a name without $, read it with $.
		Example - raise the price of every open item by 10 percent:
		  all(`m:Item`).filter(i -> $i.get(`m:Item#status`) == `m:Status#OPEN`).foreach(i -> $i.set(`m:Item#price`, round(value: $i.get(`m:Item#price`) * 1.1, digits: 2)))
		Example - give every open item a new part:
		  all(`m:Item`).filter(i -> $i.get(`m:Item#status`) == `m:Status#OPEN`).foreach(i -> { c = new(type: `m:Check`, context: $i); $c.set(`m:Check#name`, "Review"); $i.add(`m:Item#checks`, $c) })
		""";

	/** The complete cheat-sheet - reading and writing. */
	public static final String CHEAT_SHEET = READING + WRITING;

	/**
	 * Appends the reference of the reading functions to the error text of a
	 * failed expression.
	 * @param errorText The error text of the execution.
	 */
	public static String withReadingHelp(String errorText) {
		// The two empty lines separate the error from the reference. Only the reading part is
		// appended, because a failed expression here comes from the read-only path, where the
		// writing functions would be refused anyway.
		return errorText
			+ """


			The functions of the query language that are verified to work (`m:T` stands for the qualified names outlineModel or searchModel reported):
			""" + READING;
	}

	/**
	 * Replaces the {@link #PLACEHOLDER} in the instruction by the
	 * {@link #CHEAT_SHEET}. A text without the placeholder remains
	 * untouched.
	 * @param instructionText An instruction, possibly containing the
	 *        {@link #PLACEHOLDER}.
	 * @return The instruction with the cheat-sheet in the placeholder place.
	 */
	public static String expand(String instructionText) {
		// A null instruction comes back as null, and a text without the placeholder is returned as
		// the same string, so callers may pass any instruction through here.
		if (instructionText == null || !instructionText.contains(PLACEHOLDER)) {
			return instructionText;
		}
		// Every occurrence of the placeholder is replaced, not only the first. Stripping drops the
		// trailing line break of the text block, so the text after the placeholder keeps its own
		// layout.
		return instructionText.replace(PLACEHOLDER, CHEAT_SHEET.strip());
	}

}
