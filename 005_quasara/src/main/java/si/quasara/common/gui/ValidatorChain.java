/*
 * Runs several validators in order on one value; the first one that throws stops the chain and its
 * exception propagates, and with none given every value passes.
 */
package si.quasara.common.gui;

import si.quasara.common.ValidationException;

public class ValidatorChain<VALUE> implements Validator<VALUE> {

    private final Validator<VALUE>[] validators;

    public ValidatorChain(final Validator<VALUE>... validators) {
        this.validators = validators;
    }

    @Override
    public void validate(final VALUE value) throws ValidationException {
        for (final Validator<VALUE> validator : validators) {
            validator.validate(value);
        }
    }
}
