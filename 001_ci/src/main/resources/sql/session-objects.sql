-- The values kept for user sessions
create table if not exists SESSION_OBJECTS (
  session_id varchar(64) not null,
  object_name varchar(255) not null,
  object_value blob,
  created timestamp,
  primary key (session_id, object_name));
