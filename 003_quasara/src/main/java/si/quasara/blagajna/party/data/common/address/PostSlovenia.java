package si.quasara.blagajna.party.data.common.address;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Post offices by their public static field; municipalities.*.properties name their posts by these
 * field names. Only the main post offices are listed.
 */
public class PostSlovenia {

	public static final Post LJUBLJANA = new Post("1000", "Ljubljana");
	public static final Post MARIBOR = new Post("2000", "Maribor");
	public static final Post CELJE = new Post("3000", "Celje");
	public static final Post KRANJ = new Post("4000", "Kranj");
	public static final Post NOVA_GORICA = new Post("5000", "Nova Gorica");
	public static final Post KOPER = new Post("6000", "Koper");
	public static final Post NOVO_MESTO = new Post("8000", "Novo mesto");
	public static final Post MURSKA_SOBOTA = new Post("9000", "Murska Sobota");

	private PostSlovenia() {
	}

	public static List<Post> getAll() {
		List<Post> posts = new ArrayList<Post>();
		for (Field field : PostSlovenia.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == Post.class) {
				try {
					posts.add((Post) field.get(null));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return posts;
	}

	/**
	 * Returns null for an unknown zip code.
	 */
	public static String getCityByZipCode(String zipCode) {
		for (Post post : getAll()) {
			if (post.getZipCode().equals(zipCode)) {
				return post.getCity();
			}
		}
		return null;
	}
}
