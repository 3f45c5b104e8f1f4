/*
 * Multi-selection combo box of application users, shown by their party name and sorted by the
 * users' natural order. The user list is loaded from the database only while the application is
 * running, in a session closed afterwards. Otherwise the box keeps whatever model its superclass
 * set up.
 */
package si.quasara.blagajna.common.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;

public class UserMultiComboBox extends MultiComboBox {

  public UserMultiComboBox() {
    super();
    setTextRenderer( new DefaultTextRenderer( "", I18n.i18n("UserMultiComboBox.AllUsers", "<All users>") ) {
      protected String getText( Object object ) {
        if( object instanceof User ) {
          return ((User)object).getParty().getName();
        } else {
          return super.getText(object);
        }
      }
    });

    if( Application.isRunning() ) {
      Session session = HibernateUtils.createSession();
      try {
        List<User> users = UserDAO.getInstance( session ).findAll(false, false);
        Collections.sort(users);
        setModel( new DefaultComboBoxModel( users.toArray() ) );
      } finally {
        session.close();
      }
    }
  }

  public List<User> getSelectedUsers() {
    // The double cast is unchecked: it assumes every selected object is a User, which holds while
    // the model contains only the loaded users.
    return (List<User>) (List<?>) getSelectedObjectsAsList();
  }

  public void setSelectedUsers(Collection<User> users) {
    setSelectedObjects(users);
  }
}
