package si.quasara.opal.dto;

/**
 * The result of one sent partner.
 */
public class PartnerResponseResult extends ResponseResult {
}
