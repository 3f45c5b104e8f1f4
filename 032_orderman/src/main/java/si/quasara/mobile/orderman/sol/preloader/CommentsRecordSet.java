/*
 * Builds a preloaded record set of the order-line comment texts returned by the server
 * integration, each shown with the comment icon. Loading happens once, in the constructor, through
 * a short-lived Hibernate session.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Comment;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordSetRenderer;

public class CommentsRecordSet extends RecordSet<String>
{
    /**
     * A single stateless renderer is shared by every instance.
     */
    private static CommentRecordRenderer RENDERER = new CommentRecordRenderer();
    
    public CommentsRecordSet()
    {
        // loadComments is static because it runs as a super constructor argument, before the
        // instance exists.
        super("Comments", loadComments(), 
                RENDERER, 
                RecordDefinition.CATALOG_ENTRY);
        setPreloaded(true);
    }

    private static List<String> loadComments()
    {
        // The session is closed in the finally block whether loading returns or throws.
        Session session = HibernateUtils.createSession();
        try
        {
            List<String> list = new ArrayList();

            List<Comment> comments 
                    = OrdermanServerIntegration.loadAllOrderLineComments(session);
            for (Comment c : comments)
            {
                // Only the text is kept, so equal texts remain separate records.
                String text = c.getCommentText();
                list.add(text);
            }

            return list;
        }
        finally
        {
            session.close();
        }
    }

    private static class CommentRecordRenderer
            implements RecordSetRenderer<String>
    {
        @Override
        public Object[] render(String comment)
        {
            return new Object[] { Icon.COMMENT, comment };
        }

        @Override
        public List<RecordDataType> getRecordDataTypes()
        {
            return Arrays.asList(RecordDataType.IMAGE, RecordDataType.RAW_TEXT);
        }
    }
}
