package si.quasara.blagajna.common.util.csvimport.parsers;

/**
 * Formats of party import files, matching the Quasara and Pirs organization row parsers.
 */
public enum PartiesFileType {
	QUASARA, PIRS
}
