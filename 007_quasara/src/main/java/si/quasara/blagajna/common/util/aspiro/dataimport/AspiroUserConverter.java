/*
 * Reads user records from the ATRGESLO.DBF file in the given folder using the cp852 charset and
 * turns each record into a User. Name, username, password, public name and tax number come from
 * the IME, GESLO and MATST attributes. All users are then written to zaposleni.xls in the same
 * folder through the inherited exportToExcelFile.
 */
package si.quasara.blagajna.common.util.aspiro.dataimport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.util.dbfimport.DBFImportUtils;
import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFRecord;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.excel.UsersExporter;
import si.quasara.importexport.excel.data.User;

public class AspiroUserConverter extends UsersExporter implements AspiroConverter  {

	private static final String DBF_FILE = "ATRGESLO.DBF";
	public static final String CHARSET = "cp852";
	
	public AspiroUserConverter() {
		super(MyMediator.getInstance().getDefaultLocale());
	}
	
	public void export(File dataFolder) throws IOException {
		List<User> users= new ArrayList<User>();
		
		try {
			List<DBFRecord> dbfRecords = DBFImportUtils.getRecords(new File(dataFolder, DBF_FILE), false, CHARSET);
			for (DBFRecord record : dbfRecords) {
				User user = new User();
				String nameAndSurname = (String) record.getAttribute("IME");
				setName(user, nameAndSurname);
				
				// The username is the full IME value passed through removeSpaces, while the public
				// name keeps the original spacing.
				user.setUsername(StringUtils.removeSpaces(nameAndSurname));
				user.setPassword((String) record.getAttribute("GESLO"));
				user.setPublicName(nameAndSurname);
			
				String taxNumber = (String) record.getAttribute("MATST");
				user.setTaxNumber(taxNumber);
				
				users.add(user);
			}	
		} catch (DBFException e) {
			// DBF read failures are rethrown unchecked, so no Excel file is written when the DBF
			// cannot be read.
			throw new RuntimeException(e);
		}

		exportToExcelFile(new File(dataFolder, "zaposleni.xls"), users);
	}
	
	private void setName(User user, String nameAndSurname) {
		// The first space-separated token becomes the name and the remaining tokens are joined
		// with no separator. For example, "Ana Maria Novak" gives name "Ana" and surname
		// "MariaNovak".
		String[] nameParts = nameAndSurname.split(" ");
		if(nameParts.length > 1) {
			user.setName(nameParts[0]);
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < nameParts.length; i++) {
				sb.append(nameParts[i]);
			}
			user.setSurname(sb.toString());
		} else {
			// A single-token value becomes the name as a whole, and the surname is left unset.
			user.setName(nameAndSurname);
		}
	}
}
