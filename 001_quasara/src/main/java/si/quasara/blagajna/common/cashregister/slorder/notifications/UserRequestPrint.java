/*
 * Builds a short slip announcing a guest's WAITER or RECEIPT request from a service point. Only
 * printDetails writes output, and the other GeneralPrint sections are left empty.
 */
package si.quasara.blagajna.common.cashregister.slorder.notifications;

import java.util.Collections;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.slorder.ecr.notifications.UserRequest;
import si.quasara.slorder.ecr.notifications.UserRequestType;

public class UserRequestPrint extends GeneralPrint implements UserRequestResultData {

    private final String servicePointName;
    private final UserRequest userRequest;

    public UserRequestPrint(PosPrinter printer, String servicePointName, UserRequest userRequest) {
        // An empty parameter map is passed because the slip takes all its content from the two
        // fields.
        super(printer, Collections.<String, Object>emptyMap());
        this.servicePointName = servicePointName;
        this.userRequest = userRequest;
    }

    @Override
    protected void printTitle() {

    }

    @Override
    protected void printHeader() {

    }

    @Override
    protected void printPreDetails() {

    }

    @Override
    protected void printDetails() {
        printer.printSingleLine();
        // Double-size line with the service point name, then one of two fixed phrases chosen by
        // whether the type is WAITER; any other type gets the second phrase.
        printer.printlnDoubleSize(servicePointName + " želi " + (userRequest.getType() == UserRequestType.WAITER ? "natakarja" : "račun"));
        printer.newLine();
        // The request's creation time, formatted with seconds and zero padding.
        printer.println(I18n.i18n(userRequest.getCreatedTimestamp(), DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
        printer.printSingleLine();
    }

    @Override
    protected void printPostDetails() {

    }

    @Override
    protected void printFooter() {

    }

}
