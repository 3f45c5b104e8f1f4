package si.quasara.blagajna.sale.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The floor plan that "Select table" shows: a table whose service point has no display colour.
 */
public class FloorPlanFormTest {

	@After
	public void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void aTableWithoutColourIsDrawnWhite() throws Exception {
		ProgramDatabase.start("t_floor_plan_" + System.currentTimeMillis());
		// Its null colour left the graphics' colour as it was, so the table was filled black, as its name is written.
		FloorPlanForm form = new FloorPlanForm(false);
		form.updateForm(Arrays.asList(new ServicePoint("1", "Miza 1"), new ServicePoint("2", "Miza 2")));
		form.setSize(200, 100);
		form.doLayout();
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		form.paint(g);
		g.dispose();
		int x = FloorPlanForm.SPACING + FloorPlanForm.WIDTH + FloorPlanForm.SPACING + 3;
		assertEquals(Color.WHITE.getRGB(), image.getRGB(x, FloorPlanForm.SPACING + 3));
	}
}
