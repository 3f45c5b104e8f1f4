/*
 * Enumerates the support-availability messages, one per combination of contract state and time
 * band, as HTML fragments split by br tags. UNKNOWN has empty text and is the state SupportInfo
 * keeps when the contract state is unknown. The CONTRACT_ constants cover customers with a
 * maintenance contract: call centre, emergency phone or no service. The NO_CONTRACT_ constants
 * cover customers without one, including the Tuesday call-centre window.
 */
package si.quasara.blagajna.common.support;

enum HoursState {

	UNKNOWN(""),
	
	/**
	 * The hours quoted in these texts repeat the intervals fixed in HoursChecker, so changing one
	 * side alone makes the message disagree with the state that was chosen.
	 */
	CONTRACT_CALL_CENTER("Ob tej uri vam je na voljo klicni center CALL_CENTER_PHONE<br>"
			+ "Klicni center vam je na voljo danes 8:00 - 16:00,<br>"
			+ "po 16:00 pa dežurni telefon za nujne težave."),
	
	CONTRACT_EMERGENCY_SERVICES("Ob tej uri vam je na voljo dežurni telefon EMERGENCY_SERVICES_PHONE<br>"
			+ "Dežurni telefon je predvsem namenjen reševanju nujnih težav.<br>"
			+ "Za nujno težavo se šteje, če ne morete izdajati računov.<br>"
			+ "Dežurni telefon vam je na voljo ob delavnikih 16:00 - 23:00,<br>"
			+ "ob sobotah 8:00 - 23:00, ob nedeljah in praznikih 8:00 - 20:00"),
	
	CONTRACT_NO_SERVICE("Ob tej uri Primerko servis ne deluje.<br>"
			+ "Lahko nam pošljete email na servis@primerko.example, da bomo<br>"
			+ "vašo težavo začeli reševati, ko ga preberemo."),
	
	NO_CONTRACT_CALL_CENTER("Ob tej uri vam je na voljo klicni center CALL_CENTER_PHONE.<br>"
			+ "Klicni center vam je na voljo vsak torek 9:00 do 15:00<br>"
			+ "Če imate okvaro opreme, nam lahko blagajno prinesete na servis<br>"
			+ "ob delavnikih 8:00 do 16:00, na naslov Primerko d.o.o.,<br>"
			+ "Vzorčna ulica 1, 1000 Primerovo"),
	
	NO_CONTRACT_WORKING_HOURS("Klicni center je na voljo samo strankam z vzdrževalno pogodbo.<br>"
			+ "Če imate okvaro opreme, nam lahko blagajno prinesete na servis<br>"
			+ "ob delavnikih 8:00 do 16:00, na naslov Primerko d.o.o.,<br>"
			+ "Vzorčna ulica 1, 1000 Primerovo<br>"
			+ "Brez vzdrževalne pogodbe nas lahko pokličete vsak torek 9:00 - 15:00."),
	
	NO_CONTRACT_EMERGENCY_SERVICES("Dežurni telefon je na voljo samo strankam, ki imajo vzdrževalno pogodbo.<br>"
			+ "Če imate okvaro opreme, nam lahko blagajno prinesete na servis<br>"
			+ "ob delavnikih 8:00 do 16:00, na naslov Primerko d.o.o.,<br>"
			+ "Vzorčna ulica 1, 1000 Primerovo.<br>"
			+ "Brez vzdrževalne pogodbe nas lahko pokličete vsak torek 9:00 - 15:00."),
	
	NO_CONTRACT_NO_SERVICE("Ob tej uri Primerko servis ne deluje.");
	
	private String htmlText;
	
	private HoursState(String htmlText) {
		this.htmlText = htmlText;
	}
	
	/**
	 * Only an opening html tag is prepended, so UNKNOWN yields just that tag.
	 */
	public String getHtmlText() {
		return "<html>" + this.htmlText;
	}
	
}
