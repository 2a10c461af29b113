-- Reference rows of the Obrinix metadata database, run by Hibernate after it creates the schema (one statement per line).
insert into MD_TRANSITION_STATE (ID_STATE, STATE_DESCRIPTION) values (21, 'open')
insert into MD_TRANSITION_STATE (ID_STATE, STATE_DESCRIPTION) values (22, 'closed')
insert into MD_TRANSITION_STATE (ID_STATE, STATE_DESCRIPTION) values (23, 'fault')
