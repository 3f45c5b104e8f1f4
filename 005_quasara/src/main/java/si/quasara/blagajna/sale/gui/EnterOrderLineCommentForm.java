/*
 * Builds a touchscreen panel of comment buttons for the order line selected in the current
 * order-lines table. The buttons come from the selected line's catalog product comments, shown in
 * the product's display colour, followed by order-line comments loaded from the database for the
 * current organization unit. Tapping an active comment appends its text to the line's comment. The
 * top buttons edit the description and comment in a dialog, clear the comment, or go back. While
 * listenForOrderLineSelectionEvents is in effect, the buttons are rebuilt on each
 * "OrderLineSelected" event, and every change is followed by orderLineChanged so the table shows
 * it.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.CommentDAO;
import si.quasara.blagajna.common.data.Comment;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.touchscreen.PosOrderLineCommentAndDescriptionPanel;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderInfoAndLinesPanel;
import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButton;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiPageButtonPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class EnterOrderLineCommentForm
    extends JPanel {

  /**
   * Holds the comment buttons; createCommentButtons clears and refills it on every rebuild.
   */
  private MultiPageButtonPanel buttonPanel;
  private OrderInfoAndLinesPanel orderInfoAndLinesPanel;

  /**
   * Non-null only between listenForOrderLineSelectionEvents and
   * stopListeningForOrderLineSelectionEvents; the same instance is kept so it can be removed from
   * the table.
   */
  private MyActionListener actionListener;

  public EnterOrderLineCommentForm(OrderInfoAndLinesPanel orderInfoAndLinesPanel) {
    super(new BorderLayout(0, 5));
    this.orderInfoAndLinesPanel = orderInfoAndLinesPanel;

    buttonPanel = new MultiPageButtonPanel(9, 5);
    // If no line is selected yet, only the database comments get buttons.
    createCommentButtons();

    MgButton editTextButton = new MgButton(I18n.widgetI18n("EnterOrderLineCommentForm.EditTextButton",
                                                           "Edit text"));
    editTextButton.setFocusable(false);
    editTextButton.setMargin(new Insets(0, 6, 0, 6));
    editTextButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // With no selected line the button does nothing and no dialog opens.
        final OrderLine selectedOrderLine = getSelectedOrderLine();
        if (selectedOrderLine == null) {
          return;
        }

        final PosOrderLineCommentAndDescriptionPanel form = new PosOrderLineCommentAndDescriptionPanel();
        form.updateForm(selectedOrderLine.getComment(), selectedOrderLine.getDescription());
        final MgDialog dialog = new MgDialog(EnterOrderLineCommentForm.this, I18n.i18n(
            "EnterOrderLineCommentForm.CommentDialogTitle", "Order line description and comment"),
                                             true, form);
        form.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Any command other than "OK" closes the dialog without touching the line.
            if ("OK".equals(e.getActionCommand())) {
              // Throwing here skips dispose below, so a read-only line leaves the dialog open and
              // unchanged.
              if (selectedOrderLine.isReadOnly()) {
                throw new UserException(I18n.i18n(
                    "OrderLineButtonsActionListener.CanNotAlter", "You don't have privilege to alter order lines."));
              }

              String description = form.getDescription();
              // A null value from the form leaves that field as it is; each non-null field is
              // applied and reported to the table separately.
              if (description != null) {
                updateOrderLineDescription(selectedOrderLine, description);
              }

              String comment = form.getComment();
              if (comment != null) {
                updateOrderLineComment(selectedOrderLine, comment);
              }
            }

            dialog.dispose();
          }
        });

        dialog.setVisible(true);
      }
    });

    MgButton removeCommentsButton = new MgButton(I18n.widgetI18n("EnterOrderLineCommentForm.RemoveCommentsButton",
                                                                 "Remove comments"));
    removeCommentsButton.setFocusable(false);
    removeCommentsButton.setMargin(new Insets(0, 6, 0, 6));
    removeCommentsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final OrderLine selectedOrderLine = getSelectedOrderLine();
        if (selectedOrderLine == null) {
          return;
        }

        // The comment is set to an empty string rather than null, so later appends see a blank
        // comment and add no separator.
        updateOrderLineComment(selectedOrderLine, "");
      }
    });

    JClose closeButton = new JClose(I18n.widgetI18n("EnterOrderLineCommentForm.BackToProductSelection",
                                                    "Back to\nproducts"));
    closeButton.setFocusable(false);
    closeButton.setMargin(new Insets(0, 6, 0, 6));
    closeButton.addActionListener(new ForwardingActionListener(this));

    JPanel topRightPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    topRightPanel.add(editTextButton);
    topRightPanel.add(removeCommentsButton);
    topRightPanel.add(Box.createHorizontalStrut(5));
    topRightPanel.add(closeButton);

    JPanel topPanel = new JPanel(new BorderLayout());
    MgLabel titleLabel = new MgLabel(" " + I18n.i18n(
        "EnterOrderLineCommentForm.Title.Text",
        "Enter comment"));
    titleLabel.setFontSizeFactor(1.2f);
    topPanel.add(titleLabel, BorderLayout.WEST);
    topPanel.add(topRightPanel, BorderLayout.EAST);

    add(buttonPanel, BorderLayout.CENTER);
    add(topPanel, BorderLayout.NORTH);
  }

  private OrderLine getSelectedOrderLine() {
    // Reads the selection from whichever table is current at call time and may return null, which
    // every caller treats as a no-op.
    return orderInfoAndLinesPanel.getCurrentTable().getSelectedOrderLine();
  }

  private void updateOrderLineComment(OrderLine selectedOrderLine, String comment) {
    // The setter is followed by orderLineChanged so the table reflects the new value.
    selectedOrderLine.setComment(comment);
    orderInfoAndLinesPanel.getCurrentTable().orderLineChanged(selectedOrderLine);
  }

  private void updateOrderLineDescription(OrderLine selectedOrderLine, String description) {
    selectedOrderLine.setDescription(description);
    orderInfoAndLinesPanel.getCurrentTable().orderLineChanged(selectedOrderLine);
  }

  private void createCommentButtons() {
    ActionListener actionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The button's text is the comment text it was created with in createCommentButton.
        String text = ((MgButton) e.getSource()).getText();

        OrderLine selectedOrderLine = getSelectedOrderLine();
        if (selectedOrderLine == null) {
          return;
        }

        String currentComment = StringUtils.emptyIfNull(selectedOrderLine.getComment());
        // A separator is added only when the existing comment is non-blank: "no onions" plus
        // "spicy" gives "no onions, spicy", null gives "spicy", and "  " gives "  spicy" because
        // untrimmed whitespace is kept.
        text = currentComment + (currentComment.trim().length() == 0 ? "" : ", ") + text;
        updateOrderLineComment(selectedOrderLine, text);
      }
    };
    ActionListener inactiveActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MgOptionPane.showMessageDialog(EnterOrderLineCommentForm.this, I18n.i18n(
            "EnterOrderLineCommentForm.InactiveComment.Message",
            "The comment is not active. It can be enabled in the manager menu."), I18n.i18n(
            "EnterOrderLineCommentForm.InactiveComment.Title",
            "Comment is not active"), MgOptionPane.MessageType.WARNING_MESSAGE);
      }
    };

    // Clearing first keeps repeated rebuilds from stacking old buttons.
    buttonPanel.removeAllPages();

    // The session serves only the comment lookup; the finally block closes it even if the lookup
    // throws.
    Session session = HibernateUtils.createSession();
    try {

      OrderLine selectedOrderLine = getSelectedOrderLine();
      if (selectedOrderLine != null) {
        CatalogProduct product = selectedOrderLine.getCatalogProduct();
        // Product comments come first and completeRow is called only when the product has any.
        if (product != null && product.hasComments()) {
          for (String comment : product.getComments()) {
            buttonPanel.addButton(createCommentButton(comment, actionListener, product.getDisplayColor(true)));
          }
          buttonPanel.completeRow();
        }
      }

      List<Comment> comments = CommentDAO.getInstance(session).find(
          CommentType.ORDERLINE_COMMENT, false, Party.currentOrganizationUnit());
      for (Comment comment : comments) {
        String commentText = comment.getCommentText();
        // Inactive comments still get a button, but tapping it shows a warning instead of changing
        // the line.
        ActionListener listener = comment.isActive() ? actionListener : inactiveActionListener;
        buttonPanel.addButton(createCommentButton(commentText, listener, Color.WHITE));
      }

      buttonPanel.completeLastPage();

    } finally {
      session.close();
    }
  }

  /**
   * Builds a word-wrapped button with the given background, whose text doubles as the comment to
   * append.
   */
  private SalesButton createCommentButton(String commentText, ActionListener listener, Color color) {
    SalesButton button = new SalesButton(commentText);
    button.setBackground(color);
    button.addActionListener(listener);
    button.setLineWrap(true);
    button.setWrapStyleWord(true);
    return button;
  }

  public void addActionListener(ActionListener actionListener) {
    // Uses the listener list inherited from JComponent, so these listeners are separate from the
    // table's.
    listenerList.add(ActionListener.class, actionListener);
  }

  public void removeActionListener(ActionListener actionListener) {
    listenerList.remove(ActionListener.class, actionListener);
  }

  protected void fireActionPerformed(String actionCommand) {
    // The event's source is this panel; listeners are called in the order getListeners returns
    // them.
    final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
      actionListener.actionPerformed(actionEvent);
    }
  }

  /**
   * Public entry point for rebuilding, for example after comments change, and used by the
   * selection listener.
   */
  public void recreateButtons() {
    createCommentButtons();
  }

  public void listenForOrderLineSelectionEvents() {
    // Attaches to the table current at call time; the stop method removes the listener from the
    // table current when it is called, so both should run while the same table is current.
    actionListener = new MyActionListener();
    orderInfoAndLinesPanel.getCurrentTable().addActionListener(actionListener);
  }

  public void stopListeningForOrderLineSelectionEvents() {
    if (actionListener != null) {
      orderInfoAndLinesPanel.getCurrentTable().removeActionListener(actionListener);
      actionListener = null;
    }
  }

  private class MyActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Other table commands are ignored; only a new selection changes which product comments
      // apply.
      if ("OrderLineSelected".equals(e.getActionCommand())) {
        recreateButtons();
      }
    }
  }

}
