package si.quasara.opal.dto;

/**
 * The result of one sent internal delivery note.
 */
public class DocumentBKResponseResult extends ResponseResult {
}
