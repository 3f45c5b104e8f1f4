package si.quasara.slorder.ecr.v1;

/**
 * List of possible rule types. A rule's type tells the kind of its condition.
 *
 * <p>
 * Specific types contain different set of parameter. Parameters are specified with the specific fields inside the rule.
 *
 */
public enum RuleType {

    /**
     * Constant names are the JSON values, so renaming one breaks existing rules.
     */
    DATE_INTERVAL, DAY_OF_MONTH, DAY_OF_WEEK, DAY_OF_YEAR, SERVICE_POINT, TIME_OF_DAY
}
