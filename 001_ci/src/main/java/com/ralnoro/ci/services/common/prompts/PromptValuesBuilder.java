/*
 * Builds a PromptValues object step by step. Callers open and close nested groups, modal groups
 * and dependent data sources. Each build call adds a prompt definition to the innermost open
 * group, records its grid-layout cell and, when given, stores its current value in the shared
 * PromptValues. Nesting is tracked by a stack of groups and data source definitions, with a
 * parallel stack of width and column-span settings kept for groups only. A mode derived from the
 * stack top decides which start and build calls are legal, and dependent column values are
 * collected while a data source is open and applied when it closes. Many rejected values are kept
 * as problems, other failures surface as CIException, and constructPromptValues returns the
 * result.
 */
package com.ralnoro.ci.services.common.prompts;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.models.datasources.BaseDataSource;
import com.ralnoro.models.datasources.BaseDataSourceColumn;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.AttributeDependency;
import com.ralnoro.prompts.AttributeDependencyInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.BooleanDefinition;
import com.ralnoro.prompts.definitions.DataSourceColumnDefinition;
import com.ralnoro.prompts.definitions.DataSourceDefinition;
import com.ralnoro.prompts.definitions.DoubleDefinition;
import com.ralnoro.prompts.definitions.ModalGroupDefinition;
import com.ralnoro.prompts.definitions.MutableSelectableDefinitionInterface;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.ModalChoiceGroup;
import com.ralnoro.prompts.groups.ModalGroup;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.groups.PromptGroupGridLayout;
import com.ralnoro.prompts.groups.PromptGroupGridLayoutInfo;
import com.ralnoro.prompts.groups.TransparentGroup;
import com.ralnoro.prompts.uiconfig.RadioBoxUIConfiguration;
import com.ralnoro.prompts.uiconfig.TitledGroupUIConfiguration;
import com.ralnoro.services.information.metadata.ColumnAttributes;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.DataTableInterface;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.text.SASFormat;
import com.ralnoro.uiconfig.UIConfigurationInterface;
import com.ralnoro.util.UserInfo;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is a helper class for building {@code PromptValues}.
 * All <code>buildXXX</code> methods add a PromptDefinition to the innermostGroup
 * and put its value into {@code pvi} based on <code>name</code> specified.
 */
public class PromptValuesBuilder {

	/**
	 * Suffix that every masked text prompt's name must end with; TextPromptBuilderImpl.build
	 * rejects a masked prompt whose name is blank or lacks it.
	 */
	private static String PASSWORD_FIELD_ENDNAME = "_PASSWORD";


	/**
	 * startModalGroup requires NORMAL, startModalChoiceGroup requires MODAL_GROUP and
	 * buildDependentColumn requires DEPENDENT_DATASOURCE; the other build calls do not check the
	 * mode. setMode derives it from the top of nestingStack.
	 */
	private enum Mode {
		NORMAL,
		MODAL_GROUP,
		DEPENDENT_DATASOURCE
	}

	/**
	 * Radio attaches a RadioBoxUIConfiguration to the modal group's choice definition; Checkbox
	 * leaves that definition's own UI configuration in place.
	 */
	public enum ModalGroupType {
		Checkbox,
		Radio
	}

	/**
	 * Layout settings applied to each definition built inside a group; every pushed group gets its
	 * own copy, so changes made inside it are dropped again when it ends.
	 */
	private class NestedSettings implements Cloneable {
		private int colSpan = 1;
		private String definitionWidth = FULL_WIDTH;
		public void setColumnSpan(int colSpan) { this.colSpan = colSpan; }
		public int getColumnSpan() { return this.colSpan; }
		public void setDefinitionWidth(String width) { this.definitionWidth = width; }
		public String getDefinitionWidth() { return this.definitionWidth; }

		/**
		 * A shallow clone is enough because both fields are an int and an immutable String;
		 * CloneNotSupportedException cannot occur since the class implements Cloneable, and it is
		 * wrapped only because clone declares it.
		 */
		public NestedSettings duplicate() throws CIException {
			try {
				return (NestedSettings)this.clone();
			} catch(CloneNotSupportedException ex) {
				throw new CIException(ex);
			}
		}

	}

	/**
	 * Used in {@link com.ralnoro.ci.services.common.prompts.PromptValuesBuilder#addProblem}
	 */
	private class InternalProblem implements Problem {
		/**
		 * Holds one recorded failure: the prompt label, the prompt name (startModalChoiceGroup
		 * passes an empty one) and the caught throwable.
		 */
		private final String label;
		private final String name;
		private final Throwable throwable;

		public InternalProblem(String label, String name, Throwable throwable) {
			this.label = label;
			this.name = name;
			this.throwable = throwable;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Throwable getThrowable() {
			return throwable;
		}
	}

	/**
	 * Callback that buildNestedPrompts uses to walk an enum tree. visitBuilderNode decides how a
	 * node is rendered and may add prompts itself through the builder. getLabel supplies the label
	 * of a group being opened, and postStartNestedGroup runs after that group is opened and before
	 * the node's children are visited.
	 */
	public interface PromptCreator {
	    /**
	     * HandledByCreator stops the walk at that node, InvisibleGroup visits the children without
	     * opening a group, PromptGroupTransparent opens a TransparentGroup and PromptGroup opens
	     * an ordinary group.
	     */
	    enum PromptType {
            PromptGroup,
            PromptGroupTransparent,
            InvisibleGroup,
            HandledByCreator
        }
		PromptType visitBuilderNode(PromptValuesBuilder builder, Enum<?> group) throws CIException;
		void postStartNestedGroup(PromptValuesBuilder builder, Enum<?> group) throws CIException;
		String getLabel(Enum<?> group);
	}

	/**
	 * Base for creators that need no work after a group starts.
	 */
	static public abstract class BasePromptCreator implements PromptCreator {
		abstract public PromptType visitBuilderNode(PromptValuesBuilder builder, Enum<?> group) throws CIException;

		@Override
		public void postStartNestedGroup(PromptValuesBuilder builder, Enum<?> group) throws CIException {
			// no-op
		}

		abstract public String getLabel(Enum<?> group);
	}

	/**
	 * The single result object: definitions are added to its group tree, and current values are
	 * stored in it as each prompt is built.
	 */
	private final PromptValues pvi;
	private final Locale locale;

	/**
	 * Open containers, innermost first: PromptGroups pushed by the start methods and
	 * DataSourceDefinitions pushed by startDependentDataSource. The constructor pushes the root
	 * group, and endNestedGroup refuses to pop it.
	 */
	private final LinkedList<AbstractPersistence> nestingStack = new LinkedList<AbstractPersistence>();
	///Stack of current layout settings parallel to the nestingStack
	private final LinkedList<NestedSettings> settingsStack = new LinkedList<NestedSettings>();
	// The innermost non-null dependent datasource
	private DataSourceDefinition innermostDataSourceDefinition = null;
	/**
	 * Column values collected by buildDependentColumn while a data source is open;
	 * endDependentDataSource applies them and then clears both maps.
	 */
	private final Map<DataSourceColumnDefinition, BaseDataSourceColumn> dependentDefaultColumns = new HashMap<DataSourceColumnDefinition, BaseDataSourceColumn>();
	private final Map<DataSourceColumnDefinition, BaseDataSourceColumn> dependentCurrentColumns = new HashMap<DataSourceColumnDefinition, BaseDataSourceColumn>();
	/**
	 * Failures that are recorded instead of thrown, such as rejected default or current values;
	 * read through getProblems.
	 */
	private final List<Problem> problems = new LinkedList<Problem>();

	private final static String FULL_WIDTH = "100%";
	/**
	 * Receives new definitions and subgroups; it is kept equal to the nearest PromptGroup on
	 * nestingStack, which may sit below an open DataSourceDefinition.
	 */
	private PromptGroup innermostGroup;
	/**
	 * Settings of the innermost group; the same object is on top of settingsStack, so the setters
	 * change the current group's settings in place.
	 */
	private NestedSettings currentSettings;
	private Mode mode = Mode.NORMAL;
	/**
	 * Width given to each transparent group's cell in its parent's grid layout; when null, no cell
	 * is added.
	 */
	private String transparentGroupWidth = FULL_WIDTH;
	/**
	 * When false, setDefinitionParameters makes every selectable definition built afterwards
	 * require at least one value.
	 */
	private boolean allowsBlank = true;

	public Locale getLocale() {
		return locale;
	}

	/**
	 * The root group gets no label.
	 */
	public PromptValuesBuilder(Locale locale) {
		this(null, locale);
	}

	/**
	 * Read-only view; problems added later still show through it.
	 */
	public List<Problem> getProblems(){
		return Collections.unmodifiableList(problems);
	}

	public void addProblem(String label, String name, Throwable throwable){
		addProblem(new InternalProblem(label, name, throwable));
	}

	public void addProblem(Problem problem){
		problems.add(problem);
	}

	/**
	 * The root group is the one PromptValues creates itself, and its label is set only when given.
	 * The root group and a fresh default settings object start both stacks, so endNestedGroup can
	 * never pop below them.
	 */
	public PromptValuesBuilder(String rootGroupLabel, Locale locale) {
		this.locale = locale;
		pvi = new PromptValues();
		final PromptGroup group = (PromptGroup) pvi.getPromptGroup();
		if ( null != rootGroupLabel ) {
			group.setPromptGroupLabel(rootGroupLabel, locale);
		}
		nestingStack.push(group);
		this.innermostGroup = group;
		currentSettings = new NestedSettings();
		settingsStack.push(currentSettings);
	}

	/**
	 * Starts the child's settings as a copy of the parent's, so a width or span set outside
	 * carries into the new group. Settings are pushed only for groups, one entry per PromptGroup
	 * on nestingStack; callers set innermostGroup themselves after this push.
	 */
	private void pushGroup(PromptGroup group) throws CIException {
		currentSettings = (null == currentSettings) ? new NestedSettings() : currentSettings.duplicate();
		settingsStack.push(currentSettings);
		nestingStack.push(group);
	}
	/**
	 * @return the built {@link PromptValues}
	 */
	public PromptValues constructPromptValues() {
		// Returns the live object, not a copy, so builds made afterwards still change it.
		return pvi;
	}

	/**
	 * Package access lets the prompt builders store current values.
	 */
	PromptValues getInternalPVI() {
		return pvi;
	}

	/**
	 * Walks the enum tree in simpleMap depth first from root. For example, if root A maps to [B,
	 * C] and the creator answers PromptGroup for A, A's group is opened, B and C are processed
	 * inside it, and A's group is closed even if a child throws. Nodes missing from the map are
	 * leaves.
	 */
	public PromptValuesBuilder buildNestedPrompts(Map<Enum<?>, List<Enum<?>>> simpleMap
			, Enum<?> root
			, PromptCreator complexHandler
			) throws CIException {
		PromptCreator.PromptType promptType = complexHandler.visitBuilderNode(this, root);
		if(PromptCreator.PromptType.HandledByCreator != promptType) {
			// For polymorphism, we can have a specialized class handle the leaf nodes.
			//   In the hierarchy from the parent:
			//     if the parent type is an invisible group, just elide this node and process subNodes.
			//   Elide or not, don't try to finish the invisible node.
			if (PromptCreator.PromptType.InvisibleGroup != promptType) {
				// The label is requested only when a group is actually opened.
				startNestedGroup(complexHandler.getLabel(root), (PromptCreator.PromptType.PromptGroupTransparent == promptType));
			}
			// This also runs for invisible nodes; there it runs inside the parent's group.
			complexHandler.postStartNestedGroup(this, root);
			try {
				List<Enum<?>> subGroups = simpleMap.get(root);
				if(null!=subGroups) {
					for (Enum<?> subGroup : subGroups) {
						this.buildNestedPrompts(simpleMap, subGroup, complexHandler);
					}
				}
			} finally {
				// Matches the start above, so groups stay balanced when a child fails.
				if (PromptCreator.PromptType.InvisibleGroup != promptType) {
					endNestedGroup();
				}
			}
		}
		return this;
	}

	/**
	 * Adds the prompt groups of the passed-in pvi to the innermostGroup and
	 * transfers their values into this builder's pvi.
	 * For information on the existing pvi, see {@link #getInternalPVI()}
	 *
	 * Side effect:
	 *   Each passed-in pvi gets an empty PromptGroup
	 */
	public PromptValuesBuilder destructiveAddPromptDefinitions(PromptValuesInterface... pvi) throws CIException {
        // Delegates to the collection overload, which defines the order of transfer.
        return destructiveAddPromptDefinitions(Arrays.asList(pvi));
    }

    /**
     * Each source, in order, has its group tree attached under the innermost group and its values
     * copied in, and is then given an empty group so the moved definitions belong only here. A
     * value refused during the copy ends the loop with a CIException; earlier sources are already
     * moved, and the current source's group is attached but not replaced.
     */
    public PromptValuesBuilder destructiveAddPromptDefinitions(Collection<PromptValuesInterface> pviCollection) throws CIException {
		try {
			if(null!=pvi) {
				for (PromptValuesInterface pviToDestroy : pviCollection) {
					innermostGroup.addPromptSubgroup(pviToDestroy.getPromptGroup());
					this.pvi.setPromptValues(pviToDestroy.getPromptValues(), locale);
					pviToDestroy.setPromptGroup(new PromptGroup(), true);
				}
			}
			return this;
		} catch(InvalidPromptValueException ex) {
			throw new CIException("destructiveAddPromptDefinitions: problem transferring values", ex);
		}
	}

	/**
	 * Opens a new group inside the innermost one and makes it innermost until endNestedGroup.
	 * Transparent groups get a titled UI configuration and, when transparentGroupWidth is set, a
	 * grid cell. That cell is looked up before the push, so it lands in the enclosing group's
	 * layout, not the new group's.
	 */
	public PromptValuesBuilder startNestedGroup(String label, boolean transparent) throws CIException {
		final PromptGroup group = transparent ? new TransparentGroup() : new PromptGroup();
		group.setPromptGroupLabel(label, this.locale);
		if(transparent) {
			group.setUIConfiguration(new TitledGroupUIConfiguration());
			if (transparentGroupWidth != null) {
				PromptGroupGridLayout gridLayout = getInnermostGridLayout();
				// The layout info is copied, extended and set back rather than added to in place.
				Collection<PromptGroupGridLayoutInfo> layouts = new ArrayList<>(gridLayout.getLayoutInfo());
				PromptGroupGridLayoutInfo layout = new PromptGroupGridLayoutInfo();
				layout.setObject(group);
				layout.setWidth(transparentGroupWidth);
				layouts.add(layout);
				gridLayout.setLayoutInfo(layouts);
			}
		}
		innermostGroup.addPromptSubgroup(group);
		pushGroup(group);
		innermostGroup = group;
		return this;
	}

	/**
	 * Applies to the innermost group's grid, creating the grid if the group had another layout.
	 */
	public PromptValuesBuilder setGridLayoutColumns(int columns) throws CIException {
		getInnermostGridLayout().setColumns(columns);
		return this;
	}

	public int getGridLayoutColumns() throws CIException {
		return getInnermostGridLayout().getColumns();
    }

	/**
	 * Any non-grid layout on the innermost group is replaced by an empty grid layout, which
	 * discards whatever that layout held.
	 */
	private PromptGroupGridLayout getInnermostGridLayout() throws CIException {
		if (null == innermostGroup) {
			throw new CIException("No group on getInnermostGridLayout!");
		}

		if (!(innermostGroup.getPromptGroupLayout() instanceof PromptGroupGridLayout)) {
			PromptGroupGridLayout gridLayout = new PromptGroupGridLayout();
			List<PromptGroupGridLayoutInfo> layoutInfos = new ArrayList<PromptGroupGridLayoutInfo>();
			gridLayout.setLayoutInfo(layoutInfos);
			innermostGroup.setPromptGroupLayout(gridLayout);
		}
		PromptGroupGridLayout gridLayout = (PromptGroupGridLayout)innermostGroup.getPromptGroupLayout();
		return gridLayout;
	}

	/**
	 * Opens a ModalGroup whose choice definition carries name. This is allowed only in NORMAL
	 * mode, so a modal group cannot sit directly inside another modal group. The mode then becomes
	 * MODAL_GROUP, where only choices can be started until one is opened or the group ends.
	 */
	public PromptValuesBuilder startModalGroup(String label, String name, ModalGroupType type) throws CIException {
		if(Mode.NORMAL != mode) {
			throw new CIException("invalid mode (" + mode + ") in startModalGroup");
		}

		final ModalGroup group = new ModalGroup();
		if ( null != label ) {
			group.setPromptGroupLabel(label, locale);
		}

		final ModalGroupDefinition mdi = (ModalGroupDefinition) group.getChoiceDefinition();
		mdi.setPromptName(name);
		if(ModalGroupType.Radio == type) {
			mdi.setUIConfiguration(new RadioBoxUIConfiguration());
		}

		mode = Mode.MODAL_GROUP;

		innermostGroup.addPromptSubgroup(group);
		pushGroup(group);
		innermostGroup = group;

		return this;
	}

	/**
	 * Adds one choice to the enclosing modal group, which must be innermost. isDefault makes value
	 * the modal definition's default, and isCurrent selects it in the result. The mode returns to
	 * NORMAL so ordinary prompts can be built inside the choice, and endNestedGroup later restores
	 * MODAL_GROUP for the next choice. Failures are recorded as problems instead of thrown.
	 */
	public PromptValuesBuilder startModalChoiceGroup(String label, String value,
			boolean isCurrent, boolean isDefault) throws CIException {
		if(mode != Mode.MODAL_GROUP) {
			throw new CIException("invalid mode ("+mode+") in startModalChoiceGroup");
		}

		try {
			final ModalChoiceGroup group = new ModalChoiceGroup(label, locale, value);
			// The cast holds because MODAL_GROUP is only in force while a ModalGroup is innermost.
			ModalGroup parentGroup = (ModalGroup)innermostGroup;
			ModalGroupDefinition definition = (ModalGroupDefinition)parentGroup.getChoiceDefinition();
			if (isDefault) {
				definition.setDefaultValue(value);
			}

			innermostGroup.addPromptSubgroup(group);
			pushGroup(group);
			innermostGroup = group;

			mode = Mode.NORMAL; // since we're back inside a new choice
			// set once the group stands, so a refused value leaves the nesting whole
			if (isCurrent) {
				pvi.setPromptValue(parentGroup.getChoiceDefinition(), value);
			}
		} catch (Exception e){
			addProblem(label, "", e);
		}
		return this;
	}

	/**
	 * Closes the innermost group and restores the parent's settings. The top of nestingStack must
	 * be innermostGroup, so an open dependent data source has to be closed with
	 * endDependentDataSource first. The new innermost group is the nearest PromptGroup left on the
	 * stack, and the mode is derived again from the new top.
	 */
	public PromptValuesBuilder endNestedGroup() throws CIException {
		if( nestingStack.size() <= 1) {
			throw new CIException("endNestedGroup(): Too many pops!");
		} else if(nestingStack.peek() != innermostGroup) {
			throw new CIException("endNestedGroup(): top of stack is not the innermostGroup!");
		} else {
			nestingStack.pop();
			settingsStack.pop();
			currentSettings = settingsStack.peek();
			innermostGroup = null;
			// Skips DataSourceDefinitions, which can sit between groups on the stack.
			for(AbstractPersistence ap : nestingStack) {
				if(ap instanceof PromptGroup){
					innermostGroup = (PromptGroup)ap;
					break;
				}
			}
			if(null==innermostGroup) {
				throw new CIException("bad state: no more PromptGroups in the stack");
			}
			setMode();

			return this;
		}
	}

	/**
	 * <p>Start a DataSourceDefinition. Only call endDependentDataSource to end
	 * it.</p>
	 */
	public PromptValuesBuilder startDependentDataSource(String label, String name
			, DataSourceInterface defaultValue, DataSourceInterface currentValue) throws CIException {
		// Adds the data source prompt to the innermost group and pushes it on nestingStack without
		// changing innermostGroup or the settings, so columns built next land in the same group.
		// The current value is set only after the definition is in the group. A refused default or
		// current value becomes a problem, and the prompt is still added.
		DataSourceDefinition definition = new DataSourceDefinition(name);
		definition.setAllowedDataSourceTypes(
				1L);
		definition.setPromptLabel(label, locale);
		definition.setValueClearedForNonSelectedModalChoiceGroup(false);
		if(null != defaultValue) {
			try {
				definition.setDefaultValue(defaultValue);
			} catch (Exception e){
				addProblem(label, name, e);
			}
		}
		innermostGroup.addPromptDefinition(definition);
		if(null != currentValue){
			try{
				pvi.setPromptValue(definition, currentValue);
			}catch (Exception e){
				addProblem(label, name, e);
			}
		}
		// After this push, setMode yields DEPENDENT_DATASOURCE, which buildDependentColumn
		// requires.
		nestingStack.push(definition);
		innermostDataSourceDefinition = definition;
		setMode();

		return this;
	}

	/**
	 * Complete the DataSourceDefinitionInterface prompt started with
	 * startDependentDataSource
	 *
	 * @see PromptUtil#updatePromptAttributesForDependencies
	 */
	public PromptValuesBuilder endDependentDataSource() throws CIException {
		// Requires the data source to be on top, so any group opened inside it must be ended
		// first. Dependency attributes are updated first, then the collected default values are
		// applied, then the current ones. Clearing the pending maps and the data source reference
		// lets the next data source start empty, and the mode is derived from the new top.
		if(!(nestingStack.peek() instanceof DataSourceDefinition)) {
			throw new CIException("endDependentDataSource: top of stack is not a DataSourceDefinition!");
		}
		if(null!=innermostDataSourceDefinition) {
			PromptUtil.updatePromptAttributesForDependencies(innermostDataSourceDefinition,pvi);
			setColumnValues(innermostDataSourceDefinition,dependentDefaultColumns, true);
			setColumnValues(innermostDataSourceDefinition,dependentCurrentColumns, false);
		}
		dependentCurrentColumns.clear();
		dependentDefaultColumns.clear();
		innermostDataSourceDefinition = null;
		nestingStack.pop();
		setMode();

		return this;
	}

	/**
	 * For each pending column, takes the data source's default value, or its current value from
	 * pvi, and looks for an equal entry in the column prompt's data sources. On a match it binds
	 * the column to that entry before storing it as the column's default or current value. Columns
	 * with no match or a null parent value are skipped without a problem; a failure to store one
	 * column is recorded and the loop continues.
	 */
	private void setColumnValues(
			@NonNull DataSourceDefinition dsd,
			@NonNull Map<DataSourceColumnDefinition, BaseDataSourceColumn> values,
			boolean isDefaultValue) throws CIException {
		try {
			for (Map.Entry<DataSourceColumnDefinition, BaseDataSourceColumn> e : values.entrySet()) {
				BaseDataSource baseDataSource = isDefaultValue ?
						(BaseDataSource)dsd.getDefaultValue() :
						(BaseDataSource)pvi.getPromptValues().get(innermostDataSourceDefinition);
						DataSourceColumnDefinition columnPrompt = e.getKey();
						BaseDataSourceColumn column = e.getValue();
						DataSourceInterface targetDataSource = null;
						if (null != baseDataSource) {
							// A column prompt with no data sources is treated as an empty list, so
							// nothing matches.
							final List<DataSourceInterface> dataSources = null == columnPrompt.getDataSources() ? new ArrayList<DataSourceInterface>(0) : columnPrompt.getDataSources();
									for (DataSourceInterface dsi : dataSources) {
										if (baseDataSource.equals(dsi)) {
											targetDataSource = dsi;
											break;
										}
									}
						}
						if (null != targetDataSource) {
							if (null != column) {
								// Binds the column to the instance held by the column prompt
								// instead of the equal copy made by toDataSource.
								column.setDataSource(targetDataSource);
							}
							if (isDefaultValue) {
								try {
									columnPrompt.setDefaultValue(column);
								} catch (Throwable t) {
									addProblem(columnPrompt.getPromptLabel(locale), columnPrompt.getMacroVariableBaseName(), t);
								}
							} else {
								try {
									pvi.setPromptValue(columnPrompt, column);
								} catch (Throwable t) {
									addProblem(columnPrompt.getPromptLabel(locale), columnPrompt.getMacroVariableBaseName(), t);
								}
							}
						}
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * Allow any type of column to be selected.
	 *
	 * @see #buildDependentColumn(String, String, ColumnInterface, ColumnInterface, long)
	 */
	public PromptValuesBuilder buildDependentColumn(String label, String name,
			ColumnInterface defaultValue, ColumnInterface currentValue) throws CIException {
		// -1 has every bit set, so any column with a positive type code passes the mask test in
		// the other overload.
		return buildDependentColumn(label, name, defaultValue, currentValue, -1);
	}

	/**
	 * Build a dependent {@link ColumnInterface} prompt.
	 * Only call this method in between
	 * {@link #startDependentDataSource} and {@link #endDependentDataSource}.
	 *
	 * @param label prompt label
	 * @param name prompt name
	 * @param defaultValue default value
	 * @param currentValue current value
	 * @param allowedColumnTypes If column's type does not match this, it is ignored.
	 */
	public PromptValuesBuilder buildDependentColumn(String label, String name,
			ColumnInterface defaultValue, ColumnInterface currentValue,
			long allowedColumnTypes) throws CIException {
		// Creates a column prompt that depends on the open data source's dataSources attribute and
		// adds it to the innermost group. Default and current values are converted and parked in
		// the pending maps until endDependentDataSource. A value is kept only if its type shares a
		// bit with allowedColumnTypes: with allowedColumnTypes 5, type 4 gives 4 & 5 = 4 and is
		// kept, while type 2 gives 0 and is dropped without a problem.
		if(Mode.DEPENDENT_DATASOURCE != mode) {
			throw new CIException("addDependentColumn: invalid mode ("+mode+"), expected context to be a dependent data source");
		}

		try {
			// The mode check above guarantees a DataSourceDefinition on top.
			DataSourceDefinition parentDefinition = (DataSourceDefinition)nestingStack.peek();
			DataSourceColumnDefinition column = new DataSourceColumnDefinition();
			column.setPromptName(name);
			column.setPromptLabel(label, locale);
			column.setAllowedDataSourceTypes(1L);
			column.setAllowedColumnTypes(allowedColumnTypes);
			if(null != defaultValue) {
				// The value's table becomes the column's data source so that setColumnValues can
				// later match it against the column prompt's data sources.
				BaseDataSourceColumn dsc = toDataSourceColumn(defaultValue, toDataSource(defaultValue.getTable()));
				if(null!=dsc) {
					if((dsc.getColumnType() & allowedColumnTypes) > 0) {
						dependentDefaultColumns.put(column, dsc);
					}
				}
			}
			AttributeDependencyInterface dependency = new AttributeDependency(parentDefinition, "dataSources");
			column.setDependentPromptsForAttributes(Arrays.asList(dependency));
			column.setValueClearedForNonSelectedModalChoiceGroup(false);
			innermostGroup.addPromptDefinition(column);
			if(null != currentValue) {
				BaseDataSourceColumn dsc = toDataSourceColumn(currentValue, toDataSource(currentValue.getTable()));
				if(null!=dsc) {
					if((dsc.getColumnType() & allowedColumnTypes) > 0) {
						dependentCurrentColumns.put(column, dsc);
					}
				}
			}
			setDefinitionParameters(column);
			return this;
		} catch (Exception e){
			throw wrap(e);
		}
	}

	/**
	 * Derive the mode from the element on top of the nesting stack.
	 */
	private void setMode() throws CIException {
		// Any group on top that is not a ModalGroup gives NORMAL.
		if(nestingStack.isEmpty()) {
			throw new CIException("Bad state: nestingStack is empty");
		}
		AbstractPersistence ap = nestingStack.peek();
		if(ap instanceof ModalGroup) {
			mode = Mode.MODAL_GROUP;
		} else if(ap instanceof DataSourceDefinition) {
			mode = Mode.DEPENDENT_DATASOURCE;
		} else {
			mode = Mode.NORMAL;
		}
	}

	/**
	 * Adds a fixed text definition that only shows label; no value is stored.
	 */
	public PromptValuesBuilder buildLabel(String label, String name) throws CIException {
		try {
			TextDefinition definition = new TextDefinition();
			definition.setPromptLabel(label, locale);
			definition.setFixed(true);
			definition.setPromptName(name);
			innermostGroup.addPromptDefinition(definition);
			setDefinitionParameters(definition);
			return this;
		} catch(Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * isChecked is stored as the current value on every call, so the result carries an explicit
	 * value even when it equals the default.
	 */
	public PromptValuesBuilder buildCheckbox(String label, String name, boolean defaultChecked,
			boolean isChecked) throws CIException {

		try {
			BooleanDefinition definition = new BooleanDefinition();
			definition.setPromptLabel(label, locale);
			definition.setDefaultValue(defaultChecked);
			definition.setPromptName(name);
			innermostGroup.addPromptDefinition(definition);
			pvi.setPromptValue(definition, isChecked);
			setDefinitionParameters(definition);
			return this;
		}catch(Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * Both values go through the custom text builder, which applies each one only when it is
	 * non-null.
	 */
	public PromptValuesBuilder buildTextBox(String label, String name,
			String defaultValue, String currentValue) throws CIException {
		return buildCustomTextPrompt()
			.setPromptLabel(label, locale)
			.setAllowUserValues(true)
			.setPromptName(name)
			.setDefaultValue(defaultValue)
			.setPromptValue(currentValue)
			.build();
	}

	/**
	 * If the name does not end with the password suffix, build throws InvalidParameterException,
	 * an unchecked exception that is not wrapped in CIException.
	 */
	public PromptValuesBuilder buildPasswordBox(String label, String name,
			String defaultValue, String currentValue) throws CIException {
		return buildCustomTextPrompt()
			.setPromptLabel(label, locale)
			.setAllowUserValues(true)
			.setPromptName(name)
			.setDefaultValue(defaultValue)
			.setPromptValue(currentValue)
			.setPasswordField()
			.build();
	}

	/**
	 * Returns a fluent builder; nothing is added to the group until its build is called.
	 */
	public TextPromptBuilder buildCustomTextPrompt() throws CIException {
		return TextPromptBuilderImpl.create(this);
	}

	/**
	 * Build a double prompt with minimum and maximum bounds set to minValue and
	 * maxValue respectively.
	 */
	public PromptValuesBuilder buildCheckedNumeric(String label, String name,
			Double defaultValue, Double currentValue, double minValue, double maxValue) throws CIException {

		// The bounds go on the definition; a null default or current value is left unset.
		try {
			return buildCustomDoublePrompt(minValue, maxValue)
					.setPromptLabel(label, locale)
					.setPromptName(name)
					.setDefaultValue(defaultValue)
					.setPromptValue(currentValue)
					.build();
		} catch(Exception e) {
			throw wrap(e);
		}
	}

	public DoublePromptBuilder buildCustomDoublePrompt(double minValue, double maxValue) throws CIException {
		return DoublePromptBuilderImpl.create(this, minValue, maxValue);
	}

	/**
	 * Reuses the double prompt, widening the bounds to double; zero decimal places makes build
	 * attach a CustomNumericValidator with precision 0.
	 */
	public PromptValuesBuilder buildCheckedLong(String label, String name,
			Long defaultValue, Long currentValue, long minValue, long maxValue) throws CIException {

		try {
			return buildCustomDoublePrompt(minValue, maxValue)
					.setPromptLabel(label, locale)
					.setPromptName(name)
					.setMaximumDecimalPlaces(0)
					.setDefaultValue(defaultValue)
					.setPromptValue(currentValue)
					.build();
		}catch(Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * A static list shown as radio buttons.
	 */
	public PromptValuesBuilder buildRadioBox(String label, String name,
			List<?> possibleValues, Object defaultValue, Object currentValue)
			throws CIException {
		try {
			final UIConfigurationInterface config = new RadioBoxUIConfiguration();
			return buildStaticList(label, name, possibleValues, defaultValue, currentValue, config);
		} catch(Exception e) {
			throw wrap(e);
		}
	}

	public PromptValuesBuilder buildHorizontalRadioBox(String label,
			String name, List<?> possibleValues, Object defaultValue,
			Object currentValue) throws CIException{
		try{
			RadioBoxUIConfiguration config = new RadioBoxUIConfiguration();
			config.setColumns(-1);
			config.setRows(1);

			return buildStaticList(label, name, possibleValues, defaultValue, currentValue, config);
		}catch(Exception e) {
			throw wrap(e);
		}
	}

	public PromptValuesBuilder buildStaticList(String label, String name,
			List<?> possibleValues, Object defaultValue, Object currentValue)
			throws CIException {
		return buildStaticList(label, name, possibleValues, defaultValue, currentValue, null);
	}

	/**
	 * Builds a selection-only text definition with a static value provider. A failure while
	 * building the value list, setting the default or storing the current value is recorded as a
	 * problem, and the definition is still added and laid out; other failures throw.
	 */
	public PromptValuesBuilder buildStaticList(String label, String name,
			List<?> possibleValues,
			Object defaultValue,
			Object currentValue,
			UIConfigurationInterface uiConfig) throws CIException {
		try {
			final TextDefinition definition = new TextDefinition();
			definition.setAllowUserValues(false);
			definition.setPromptName(name);
			if(null!=uiConfig) {
				definition.setUIConfiguration(uiConfig);
			}
			if(null!=label) {
				definition.setPromptLabel(label, locale);
			}

			try{
				List<ValueItem> values = new ArrayList<ValueItem>();
				if(null != possibleValues) {
					if(!possibleValues.isEmpty() ) {

						// Only the first element is inspected: if it is a ValueItem, the whole
						// list is taken as ValueItems; otherwise every element is wrapped with its
						// toString as the label. A null element makes toString throw, which is
						// recorded as a problem and leaves the definition without a value
						// provider.
						if (possibleValues.get(0) instanceof ValueItem) {
							// Copy the list
							values.addAll((Collection<? extends ValueItem>) possibleValues);
						} else {
							for (Object s : possibleValues) {
								ValueItem vi = new ValueItem();
								vi.setLabel(s.toString());
								vi.setValue(s);
								values.add(vi);
							}
						}
					}
				}
				definition.setValueProvider(new StaticValueProvider(values,locale));
			}catch (Throwable t){
				addProblem(label, name, t);
			}
			if(null != defaultValue) {
				try{
					definition.setDefaultValue(defaultValue);
				}catch (Throwable t){
					addProblem(label, name, t);
				}
			}
			// Added to the group before the current value is stored, as in the other build
			// methods.
			innermostGroup.addPromptDefinition(definition);
			if(null != currentValue){
				try{
					pvi.setPromptValue(definition, currentValue);
				}catch (Throwable t){
					addProblem(label, name, t);
				}
			}
			setDefinitionParameters(definition);
			return this;
		} catch(Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * An existing CIException is returned as is, so nested calls do not wrap twice; anything else
	 * is wrapped with its localized message, and null gives a CIException with a null message and
	 * cause.
	 */
	public static CIException wrap(Exception e) {
		final String message = ( null == e ? null : e.getLocalizedMessage());
		return (e instanceof CIException ? (CIException)e : new CIException(message, e));
	}

	/**
	 * Converts metadata to a data source column bound to dsi. A null column gives null, and
	 * missing column attributes raise IllegalStateException, which is wrapped into CIException.
	 * The type code comes from the SAS column type "C" or, failing that, from the format; a format
	 * that getInstance cannot resolve gets the same code as the final fallback.
	 */
	public BaseDataSourceColumn toDataSourceColumn(ColumnInterface column,
		DataSourceInterface dsi)
		throws CIException {
		if(null == column) {
			return null;
		}
		try {
			final BaseDataSourceColumn rv = new BaseDataSourceColumn();
			rv.setDataSource(dsi);
			rv.setColumnName(column.getName());
			rv.setColumnLabel(column.getDescription());
			ColumnAttributes attributes = column.getColumnAttributes();
			if(null == attributes) {
				throw new IllegalStateException("No column attributes!");
			} else {
				if("C".equals(attributes.getSasColumnType())) {
					rv.setColumnType(1L);
				} else {
					final SASFormat format = SASFormat.getInstance(attributes.getSasFormat(), locale);
					if(null == format) {
						rv.setColumnType(2L);
					} else if(format.isTimeFormat()) {
						rv.setColumnType(8L);
					} else if(format.isDateTimeFormat()) {
						rv.setColumnType(16L);
					} else if (format.isDateFormat()) {
						rv.setColumnType(4L);
					} else {
						rv.setColumnType(2L);
					}
				}
			}
			return rv;
		} catch(Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * A null table gives null; otherwise only the location, taken from the table's path URL, and a
	 * fixed type are set.
	 */
	public DataSourceInterface toDataSource(DataTableInterface dataTable) throws CIException {
		if(null == dataTable) {
			return null;
		}
		try {
			BaseDataSource ds = new BaseDataSource();
			ds.setDataSourceLocation(dataTable.getPathUrl().toString());
			ds.setDataSourceType(1L);
			return ds;
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * Changes the width for definitions built later in the current group and in groups started
	 * inside it; ending the group restores the parent's width.
	 */
	public PromptValuesBuilder setLayoutWidth(String width) throws CIException {
		currentSettings.setDefinitionWidth(width);
		return this;
	}

	public PromptValuesBuilder setWidthToFull() throws CIException {
		currentSettings.setDefinitionWidth(FULL_WIDTH);
		return this;
	}

	/**
	 * Works like setLayoutWidth but for the column span, and is undone the same way when the group
	 * ends.
	 */
	public PromptValuesBuilder setDefinitionColumnSpan(int span) throws CIException {
		currentSettings.setColumnSpan(span);
		return this;
	}

	public int getDefinitionColumnSpan() {
		return currentSettings.getColumnSpan();
	}

	/**
	 * Adds the definition without layout or value; the prompt builders call
	 * setDefinitionParameters themselves afterwards.
	 */
	void addPromptDefinition(PromptDefinitionInterface pdi){
		innermostGroup.addPromptDefinition(pdi);
	}

	/**
	 * Appends a grid cell for pdi with the current width and span, creating the grid layout if
	 * needed. Then, if blanks are disallowed, a selectable definition gets a minimum value count
	 * of 1; other definitions are unaffected.
	 */
	void setDefinitionParameters(PromptDefinitionInterface pdi) throws CIException {
		if(null != currentSettings) {
			PromptGroupGridLayout gridLayout = getInnermostGridLayout();
			Collection<PromptGroupGridLayoutInfo> layouts = new ArrayList<>(gridLayout.getLayoutInfo());
			PromptGroupGridLayoutInfo layout = new PromptGroupGridLayoutInfo();
			layout.setObject(pdi);
			if(null != currentSettings.getDefinitionWidth()) {
				layout.setWidth(currentSettings.getDefinitionWidth());
			}
			layout.setColumnSpan(currentSettings.getColumnSpan());

			layouts.add(layout);
			gridLayout.setLayoutInfo(layouts);
		}

		if (!isAllowsBlank() && pdi instanceof MutableSelectableDefinitionInterface) {
		    ((MutableSelectableDefinitionInterface)pdi).setMinimumValueCount(1);
		}
	}

	public PromptValuesBuilder setAllowsBlank(boolean allowed) {
	    allowsBlank = allowed;
	    return this;
	}

	public boolean isAllowsBlank() {
	    return allowsBlank;
	}

	/**
	 * Holds one definition and its pending values for the fluent builders; the values stay in
	 * fields and are applied only in build, once the definition is in the innermost group.
	 */
	private static class PromptInstanceBuilderBase<T extends PromptDefinition> {
	    protected final PromptValuesBuilder builder;
	    private final T pdi;
	    Object currentValue = null;
	    Object defaultValue = null;

	    PromptInstanceBuilderBase(@NonNull PromptValuesBuilder builder, @NonNull T pdi) {
	        this.builder = builder;
	        this.pdi = pdi;
	    }

	    public void setPromptName(String name) {
            pdi.setPromptName(name);
	    }

	    public String getPromptName() {
	        return pdi.getPromptName();
	    }

	    T getPromptDefinition() {
	        return pdi;
	    }

	    public PromptValuesBuilder getBuilder() {
	        return builder;
	    }

	    /**
	     * The definition is added to the group before its values are set, and only then laid out.
	     * A refused value throws CIException after the definition is already in the group and
	     * before it gets a layout cell.
	     */
	    public PromptValuesBuilder build() throws CIException {
	        builder.addPromptDefinition(pdi);
	        try {
	            if (null != defaultValue) {
	                pdi.setDefaultValue(defaultValue);
	            }
	            if (null != currentValue) {
	                builder.getInternalPVI().setPromptValue(pdi, currentValue);
	            }
	        } catch (InvalidPromptValueException ex) {
	            throw PromptValuesBuilder.wrap(ex);
	        }
	        builder.setDefinitionParameters(pdi);
	        return builder;
	    }

	    public void setPromptLabel(String label) {
	        setPromptLabel(label, builder.getLocale());
	    }

	    public void setPromptLabel(String label, Locale locale) {
	        pdi.setPromptLabel(label, locale);
	    }

	    public void setDefaultValue(Object value) {
	        defaultValue = value;
	    }

	    public void setPromptValue(Object value) {
	        currentValue = value;
	    }
	}

	/**
	 * Setters return the builder itself, and build adds the prompt and returns the
	 * PromptValuesBuilder so the chain can continue.
	 */
	public interface PromptInstanceBuilder<B> {
	    PromptValuesBuilder build() throws CIException;
        B setPromptName(String name);
		B setPromptLabel(String label);
		B setPromptLabel(String label, Locale locale);
		B setDefaultValue(Object value);
		B setPromptValue(Object value);
	}

	public interface TextPromptBuilder extends PromptInstanceBuilder<TextPromptBuilder> {
		TextPromptBuilder setAllowUserValues(boolean allow);
		TextPromptBuilder setPasswordField();
	}

	/**
	 * Forwards every call to a PromptInstanceBuilderBase and adds the password-name check in
	 * build.
	 */
	private static class TextPromptBuilderImpl implements TextPromptBuilder {
		private final PromptInstanceBuilderBase<TextDefinition> delegate;

		static public TextPromptBuilder create(@NonNull PromptValuesBuilder builder) {
			TextPromptBuilderImpl impl = new TextPromptBuilderImpl(builder);
			return impl;
		}

		private TextPromptBuilderImpl(@NonNull PromptValuesBuilder builder) {
			this.delegate = new PromptInstanceBuilderBase<TextDefinition>(builder, new TextDefinition());
		}
		/**
		 * @inheritDoc
		 */
        public PromptValuesBuilder build() throws CIException {
            // A masked prompt needs a non-blank name ending in the password suffix: DB_PASSWORD
            // passes, while DB_PASS or a null name throws. isStringAllBlank returns true for null,
            // so endsWith is never reached with a null name.
            if(delegate.getPromptDefinition().isMasked()
                    && (isStringAllBlank(getPromptName()) || !getPromptName().endsWith(PASSWORD_FIELD_ENDNAME))) {
                throw new InvalidParameterException("Password prompt have a name that ends in " + PASSWORD_FIELD_ENDNAME);
            }
            return delegate.build();
        }

        /**
         * @inheritDoc
         */
		@Override
		public TextPromptBuilder setPromptName(String name) {
			delegate.setPromptName(name);
			return this;
		}

		public String getPromptName() {
			return delegate.getPromptName();
		}

		/**
		 * @inheritDoc
		 */
		@Override
		public TextPromptBuilder setPromptLabel(String label) {
			delegate.setPromptLabel(label);
			return this;
		}

		/**
		 * @inheritDoc
		 */
		@Override
		public TextPromptBuilder setPromptLabel(String label, Locale locale) {
			delegate.setPromptLabel(label, locale);
			return this;
		}

		/**
		 * @inheritDoc
		 */
		@Override
		public TextPromptBuilder setDefaultValue(Object value) {
			delegate.setDefaultValue(value);
			return this;
		}

		/**
		 * @inheritDoc
		 */
		@Override
		public TextPromptBuilder setPromptValue(Object value) {
			delegate.setPromptValue(value);
			return this;
		}

		/**
		 * @inheritDoc
		 */
		@Override
		public TextPromptBuilder setAllowUserValues(boolean allow) {
			delegate.getPromptDefinition().setAllowUserValues(allow);
			return this;
		}

        /**
         * @inheritDoc
         */
        @Override
        public TextPromptBuilder setPasswordField() {
            // Only marks the definition as masked; the name is checked in build.
            delegate.getPromptDefinition().setMasked(true);
            return this;
        }

	}

	public interface DoublePromptBuilder extends PromptInstanceBuilder<DoublePromptBuilder> {
        DoublePromptBuilder setMinimumValueInclusive(boolean inclusive);
        DoublePromptBuilder setMaximumDecimalPlaces(int places);
    }

	   /**
	    * Wraps a DoubleDefinition created with the given bounds and zero minimum decimal places;
	    * the exclusive-minimum flag and the decimal-place limit stay in fields until build.
	    */
	   private static class DoublePromptBuilderImpl implements DoublePromptBuilder {
		    private final PromptInstanceBuilderBase<DoubleDefinition> delegate;
	        /**
	         * The initial values true and -1 mean that build attaches no custom validator.
	         */
	        boolean minValueInclusive = true;
	        int maximumDecimalPlaces = -1;

	        static public DoublePromptBuilder create(@NonNull PromptValuesBuilder builder, double minValue, double maxValue) {
                DoublePromptBuilderImpl impl = new DoublePromptBuilderImpl(builder, minValue, maxValue);
	            return impl;
	        }

		   	private DoublePromptBuilderImpl(PromptValuesBuilder builder, double minValue, double maxValue) {
		   	    this.delegate = new PromptInstanceBuilderBase<DoubleDefinition>(builder, new DoubleDefinition());
		   		delegate.getPromptDefinition().setMinimumDecimalPlaces(0);
		   		delegate.getPromptDefinition().setMinimum(minValue);
		   		delegate.getPromptDefinition().setMaximum(maxValue);
		   	}

		   	/**
		   	 * @inheritDoc
		   	 */
            @Override
            public PromptValuesBuilder build() throws CIException {
                // A CustomNumericValidator is attached only when the minimum is exclusive or a
                // decimal limit is set. It copies the definition's bounds and writes its
                // properties into the definition's user info, which is stored back on the
                // definition before the prompt is built.
                if ((minValueInclusive != true) || (maximumDecimalPlaces >=0)) {
                    CustomNumericValidator cnv = new CustomNumericValidator();
                    DoubleDefinition def = delegate.getPromptDefinition();
                    cnv.setMinValue(def.getMinimum());
                    cnv.setMaxValue(def.getMaximum());
                    if (minValueInclusive != true) {
                        cnv.setMinBoundExclusive(true);
                    }
                    if (maximumDecimalPlaces >= 0) {
                        cnv.setPrecision(maximumDecimalPlaces);
                    }

                    UserInfo ui = (UserInfo) def.getUserInfo();
                    cnv.updateUserProperties(ui);
                    def.setUserInfo(ui);
                }
                return delegate.build();
            }

            /**
             * Set the minimum value to be inclusive or exclusive.
             * @inheritDoc
             */
            @Override
            public DoublePromptBuilder setMinimumValueInclusive(boolean inclusive) {
                this.minValueInclusive = inclusive;
                return this;
            }

            /**
             * Set the maximum number of decimal places to accept.
             *
             * Any negative value will reset to the default.
             *
             * Any value &gt;= 0 will add validation for the maximum number of decimal places to accept.
             *
             * @inheritDoc
             */
            @Override
            public DoublePromptBuilder setMaximumDecimalPlaces(int value) {
                // For example, -5 is stored as -1, so build adds no precision rule.
                if(value < 0) {
                    value = -1;
                }
                this.maximumDecimalPlaces = value;
                return this;
            }

            /**
             * @inheritDoc
             */
            @Override
            public DoublePromptBuilder setPromptName(String name) {
                delegate.setPromptName(name);
                return this;
            }

            /**
             * @inheritDoc
             */
            @Override
            public DoublePromptBuilder setPromptLabel(String label) {
                delegate.setPromptLabel(label);
                return this;
            }

            /**
             * @inheritDoc
             */
            @Override
            public DoublePromptBuilder setPromptLabel(String label, Locale locale) {
                delegate.setPromptLabel(label, locale);
                return this;
            }

            /**
             * @inheritDoc
             */
            @Override
            public DoublePromptBuilder setDefaultValue(Object value) {
                delegate.setDefaultValue(value);
                return this;
            }

            /**
             * @inheritDoc
             */
            @Override
            public DoublePromptBuilder setPromptValue(Object value) {
                delegate.setPromptValue(value);
                return this;
            }

		   }

    /**
     * Returns true for null, for any non-String and for an empty string. It steps through code
     * points, so a surrogate pair counts as one character. Character.isSpaceChar accepts Unicode
     * space, line and paragraph separators but not a tab or newline, so a lone tab gives false.
     */
    public static boolean isStringAllBlank(Object o) {
        if(o instanceof String) {
            String s = (String)o;
            for(int i =0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
                if(!Character.isSpaceChar(s.codePointAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

}
