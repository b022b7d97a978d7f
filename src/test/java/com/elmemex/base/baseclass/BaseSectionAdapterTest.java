package com.elmemex.base.baseclass;

import android.view.View;
import androidx.recyclerview.widget.*;
import com.elmemex.cleaning.adapter.CleanAdapter_;
import com.elmemex.cleaning.bean.*;
import java.util.ArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import static com.elmemex.cleaning.R.id.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BaseSectionAdapterTest {
  RecyclerView rv;
  CleanAdapter_ adapter = new CleanAdapter_(new ArrayList<>());
  GarbageSectionData<TitleBean_Group, GarbageBean> s1 = new GarbageSectionData<>(), s2 = new GarbageSectionData<>();
  GarbageBean a = new GarbageBean("a", "A");

  @Before
  public void setUp() {
    rv = new RecyclerView(RuntimeEnvironment.getApplication());
    rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
    rv.setAdapter(adapter);
    s1.setGroupData(new TitleBean_Group());
    s2.setGroupData(new TitleBean_Group());
    adapter.addHeaderItem(s1);
    adapter.addHeaderItem(s2);
    adapter.addSubItem(s1, a);
    adapter.addSubItem(s1, new GarbageBean("b", "B"));
    adapter.addSubItem(s2, new GarbageBean("c", "C"));
  }

  View row(int pos, int id) {
    rv.measure(0, 0);
    rv.layout(0, 0, 1080, 1920);
    View item = rv.findViewHolderForAdapterPosition(pos).itemView;
    return id == 0 ? item : item.findViewById(id);
  }

  @Test
  public void headerTapFolds() {
    assertEquals(5, adapter.getItemCount());
    row(0, 0).performClick();
    assertEquals(3, adapter.getItemCount());
    assertEquals(1, s2.getGroupPosition());
    assertTrue(row(0, clnlib_fold).isSelected());
    row(0, 0).performClick();
    assertEquals(5, adapter.getItemCount());
    assertEquals(3, s2.getGroupPosition());
  }

  @Test
  public void checksPropagate() {
    row(0, clnlib_check).performClick();
    assertTrue(row(2, clnlib_check).isSelected());
    row(1, clnlib_check).performClick();
    assertFalse(a.isCheck() || row(0, clnlib_check).isSelected());
    row(1, clnlib_check).performClick();
    assertTrue(row(0, clnlib_check).isSelected());
  }
}
