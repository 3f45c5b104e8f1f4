/*
 * Normalises the capitalisation of a name or address in two passes: the input is first lower-cased
 * with Roman numerals exempted, and the result is then passed to StringUtils.toTitleCaseAllWords
 * with a fixed set of legal-form abbreviations, street words, prepositions and business-activity
 * words exempted. Both exception sets are rebuilt on each construction and StringUtils does the
 * matching and case changes. The converted text is computed once in the constructor and returned
 * by getString.
 */
package si.quasara.common.util;

import java.util.HashSet;
import java.util.Set;

public class TitlelizedString {

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String string;

	public TitlelizedString(String string) {
		// Lower-casing runs first so the title step starts from uniform case; the Roman numerals
		// are exempted here so they reach the second step still in upper case.
		String lowerCased = StringUtils.toLowerCase(string, getLowerCaseExceptions());
		// The title exceptions are listed in lower case to match the text the first step produced,
		// while the Roman numerals in that set are upper case because the first step left them so.
		this.string = StringUtils.toTitleCaseAllWords(lowerCased, getExceptions(), true);
	}

	public String getString() {
		return string;
	}

	/**
	 * Returns a new set on every call. Entries added twice, such as storitve, zastopanje and
	 * trgovino, are stored once by the HashSet, so the repeats have no effect.
	 */
	private Set<String> getExceptions() {
		Set<String> titlelisationExceptions = new HashSet<String>();
		titlelisationExceptions.add("d.o.o.");
		// Each legal-form abbreviation is listed bare and again with a trailing comma and a
		// trailing hyphen, because those attached forms are distinct strings in the set.
		titlelisationExceptions.add("d.o.o.,");
		titlelisationExceptions.add("d.o.o.-");
		titlelisationExceptions.add("z.o.o.");
		titlelisationExceptions.add("s.p.");
		titlelisationExceptions.add("s.p.,");
		titlelisationExceptions.add("s.p.-");
		titlelisationExceptions.add("d.d.");
		titlelisationExceptions.add("d.d.,");
		titlelisationExceptions.add("d.d.-");
		titlelisationExceptions.add("d.n.o.");
		titlelisationExceptions.add("d.n.o.,");
		titlelisationExceptions.add("d.n.o.-");
		// Street and place words exempted from title-casing.
		titlelisationExceptions.add("pot");
		titlelisationExceptions.add("cesta");
		titlelisationExceptions.add("ceste");
		titlelisationExceptions.add("ulica");
		titlelisationExceptions.add("mesto");
		titlelisationExceptions.add("vas");
		titlelisationExceptions.add("dolini");
		titlelisationExceptions.add("dolina");
		titlelisationExceptions.add("trg");
		titlelisationExceptions.add("brigade");
		titlelisationExceptions.add("park");
		titlelisationExceptions.add("korpusa");
		titlelisationExceptions.add("dveh");
		titlelisationExceptions.add("cesarjev");
		// Short prepositions and conjunctions, also exempted from title-casing.
		titlelisationExceptions.add("ob");
		titlelisationExceptions.add("pri");
		titlelisationExceptions.add("na");
		titlelisationExceptions.add("v");
		titlelisationExceptions.add("z");
		titlelisationExceptions.add("s");
		titlelisationExceptions.add("za");
		titlelisationExceptions.add("in");
		// Business-activity words found in company names.
		titlelisationExceptions.add("avtomatizacija");
		titlelisationExceptions.add("dela");
		titlelisationExceptions.add("distribucija");
		titlelisationExceptions.add("distribucijo");
		titlelisationExceptions.add("elektronika");
		titlelisationExceptions.add("financiranje");
		titlelisationExceptions.add("gostinstvo");
		titlelisationExceptions.add("gradbena");
		titlelisationExceptions.add("gradbeništvo");
		titlelisationExceptions.add("industrijskih");
		titlelisationExceptions.add("industrijsko");
		titlelisationExceptions.add("industrijske");
		titlelisationExceptions.add("informacijske");
		titlelisationExceptions.add("inženiring");
		titlelisationExceptions.add("izvoz");
		titlelisationExceptions.add("kleparstvo");
		titlelisationExceptions.add("komunikacije");
		titlelisationExceptions.add("krovstvo");
		titlelisationExceptions.add("najeme");
		titlelisationExceptions.add("podjetje");
		titlelisationExceptions.add("procesov");
		titlelisationExceptions.add("prodajo");
		titlelisationExceptions.add("prodaja");
		titlelisationExceptions.add("projektiranje");
		titlelisationExceptions.add("projektantske");
		titlelisationExceptions.add("prozvodnja");
		titlelisationExceptions.add("prozvodno");
		titlelisationExceptions.add("razvoj");
		titlelisationExceptions.add("računalništvo");
		titlelisationExceptions.add("sistemi");
		titlelisationExceptions.add("splošno");
		titlelisationExceptions.add("storitve");
		titlelisationExceptions.add("svetovanje");
		titlelisationExceptions.add("tehnologije");
		titlelisationExceptions.add("trgovina");
		titlelisationExceptions.add("trgovino");
		titlelisationExceptions.add("trgovsko");
		titlelisationExceptions.add("trženje");
		titlelisationExceptions.add("turizem");
		titlelisationExceptions.add("uvoz");
		titlelisationExceptions.add("zastopanje");
		titlelisationExceptions.add("zastopstvo");
		titlelisationExceptions.add("zaščita");
		titlelisationExceptions.add("zidarska");
		titlelisationExceptions.add("čebelarstvo");
		titlelisationExceptions.add("čevljarstvo");
		titlelisationExceptions.add("stečaju");
		// Roman numerals I. to XXX., each ending in a period, are exempt in both passes since the
		// same entries appear in getLowerCaseExceptions.
		titlelisationExceptions.add("I.");
		titlelisationExceptions.add("II.");
		titlelisationExceptions.add("III.");
		titlelisationExceptions.add("IV.");
		titlelisationExceptions.add("V.");
		titlelisationExceptions.add("VI.");
		titlelisationExceptions.add("VII.");
		titlelisationExceptions.add("VIII.");
		titlelisationExceptions.add("IX.");
		titlelisationExceptions.add("X.");
		titlelisationExceptions.add("XI.");
		titlelisationExceptions.add("XII.");
		titlelisationExceptions.add("XIII.");
		titlelisationExceptions.add("XIV.");
		titlelisationExceptions.add("XV.");
		titlelisationExceptions.add("XVI.");
		titlelisationExceptions.add("XVII.");
		titlelisationExceptions.add("XVIII.");
		titlelisationExceptions.add("XIX.");
		titlelisationExceptions.add("XX.");
		titlelisationExceptions.add("XXI.");
		titlelisationExceptions.add("XXII.");
		titlelisationExceptions.add("XXIII.");
		titlelisationExceptions.add("XXIV.");
		titlelisationExceptions.add("XXV.");
		titlelisationExceptions.add("XXVI.");
		titlelisationExceptions.add("XXVII.");
		titlelisationExceptions.add("XXVIII.");
		titlelisationExceptions.add("XXIX.");
		titlelisationExceptions.add("XXX.");
		// Further activity words; some repeat earlier entries, which the set keeps only once.
		titlelisationExceptions.add("posredništvo");
		titlelisationExceptions.add("računovodske");
		titlelisationExceptions.add("računovodska");
		titlelisationExceptions.add("računovodski");
		titlelisationExceptions.add("knjigovodske");
		titlelisationExceptions.add("zastopanje");
		titlelisationExceptions.add("računalniške");
		titlelisationExceptions.add("gostinske");
		titlelisationExceptions.add("storitve");
		titlelisationExceptions.add("servis");
		// Entries with spaces, such as this one, only match if StringUtils compares text spanning
		// more than one word.
		titlelisationExceptions.add ("na drobno");
		titlelisationExceptions.add ("veleprodaja");
		titlelisationExceptions.add ("trgovino");
		titlelisationExceptions.add ("sobodajalka");
		titlelisationExceptions.add ("sobodajalec");
		titlelisationExceptions.add ("nosilec dopolnilne dejavnosti na kmetiji");
		titlelisationExceptions.add ("dejavnost");
		titlelisationExceptions.add ("dejavnosti");
		titlelisationExceptions.add ("pedikerska");
		titlelisationExceptions.add ("pedikerske");
		titlelisationExceptions.add ("frizerska");
		titlelisationExceptions.add ("frizerske");
		return titlelisationExceptions;
	}

	/**
	 * Holds only the thirty Roman numerals I. to XXX., the same entries as in the title
	 * exceptions; like getExceptions it builds a new set per call.
	 */
	private Set<String> getLowerCaseExceptions() {
		Set<String> lowerCaseExceptions = new HashSet<String>();
		lowerCaseExceptions.add("I.");
		lowerCaseExceptions.add("II.");
		lowerCaseExceptions.add("III.");
		lowerCaseExceptions.add("IV.");
		lowerCaseExceptions.add("V.");
		lowerCaseExceptions.add("VI.");
		lowerCaseExceptions.add("VII.");
		lowerCaseExceptions.add("VIII.");
		lowerCaseExceptions.add("IX.");
		lowerCaseExceptions.add("X.");
		lowerCaseExceptions.add("XI.");
		lowerCaseExceptions.add("XII.");
		lowerCaseExceptions.add("XIII.");
		lowerCaseExceptions.add("XIV.");
		lowerCaseExceptions.add("XV.");
		lowerCaseExceptions.add("XVI.");
		lowerCaseExceptions.add("XVII.");
		lowerCaseExceptions.add("XVIII.");
		lowerCaseExceptions.add("XIX.");
		lowerCaseExceptions.add("XX.");
		lowerCaseExceptions.add("XXI.");
		lowerCaseExceptions.add("XXII.");
		lowerCaseExceptions.add("XXIII.");
		lowerCaseExceptions.add("XXIV.");
		lowerCaseExceptions.add("XXV.");
		lowerCaseExceptions.add("XXVI.");
		lowerCaseExceptions.add("XXVII.");
		lowerCaseExceptions.add("XXVIII.");
		lowerCaseExceptions.add("XXIX.");
		lowerCaseExceptions.add("XXX.");
		return lowerCaseExceptions;
	}
}
