package androidx.databinding;

/**
 * The app-level mapper DataBindingUtil uses. It hands on to the app module's own mapper, which in
 * turn brings in the adapters library's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new tw.com.ralmefen.bncblegateway.DataBinderMapperImpl());
  }
}
