package com.core.cbx.approval;

/**
 * L1전결자 그룹 클래스
 *
 */
public class AssigneeGroup {
    
    /**
     * L1 전결자 레벨: 사용자
     */
    public static final long TYPE_USER = 1L;
    
    /**
     * L1 전결자 레벨: 사용자 그룹
     */
    public static final long TYPE_GROUP = 2L;
    
    /**
     * L1 전결자 레벨: 필드
     */
    public static final long TYPE_FIELD = 3L;
    
    /**
     * Holds one of the TYPE_ constants above, though the constructor never checks that the value
     * is 1, 2 or 3.
     */
    private final long type;
    
    private final String id;
    
    /**
     * The id is stored as given and may be null.
     */
    public AssigneeGroup(long assigneeGroupType, String id) {
        this.type = assigneeGroupType;
        this.id = id;
    }

    public long getType() {
        return type;
    }

    public String getId() {
        return id;
    }

}
