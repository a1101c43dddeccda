package app.priority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.datatransport.Priority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class PriorityMappingTest {

	@Test
	public void roundTripAndUnknownValue() {
		for (Priority priority : Priority.values()) {
			// Every priority survives the round trip through its number.
			assertEquals(priority, PriorityMapping.fromValue(PriorityMapping.toValue(priority)));
		}
		assertEquals(2, PriorityMapping.toValue(Priority.HIGHEST));
		// A number with no priority throws rather than giving a default.
		assertThrows(IllegalArgumentException.class, () -> PriorityMapping.fromValue(7));
	}
}
